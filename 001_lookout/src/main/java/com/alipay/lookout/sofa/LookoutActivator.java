/*
 * Bundle activator that starts the metrics client once the SOFA runtime reports it has been
 * created. start begins logger setup on its own thread, registers a runtime event listener and
 * publishes a manifest fragment service. When RUNTIME_CREATED arrives, the listener builds a
 * LookoutConfig from app properties, waits for the logger, wires the registries and starts the
 * app-center report processor. initialize picks the polling LookoutRegistry, a composite holding a
 * DefaultRegistry that is served over HTTP, or both, from two config switches, and installs the
 * result as the global Lookout registry; stop destroys the polling registry if one was made.
 */
package com.alipay.lookout.sofa;

import com.alipay.lookout.api.Clock;
import com.alipay.lookout.api.Lookout;
import com.alipay.lookout.api.MetricRegistry;
import com.alipay.lookout.api.PRIORITY;
import com.alipay.lookout.api.Registry;
import com.alipay.lookout.api.composite.CompositeRegistry;
import com.alipay.lookout.client.appcenter.cluster.AppCenterAddressService;
import com.alipay.lookout.client.appcenter.model.Constants;
import com.alipay.lookout.client.appcenter.processor.AppCenterReportProcessor;
import com.alipay.lookout.client.report.SofaClusterAddressService;
import com.alipay.lookout.common.log.LookoutLoggerFactory;
import com.alipay.lookout.common.utils.NetworkUtil;
import com.alipay.lookout.core.DefaultRegistry;
import com.alipay.lookout.core.config.LookoutConfig;
import com.alipay.lookout.remote.model.LookoutMeasurement;
import com.alipay.lookout.remote.report.AntEventContextLogMetricObserverMeasurementsFilter;
import com.alipay.lookout.remote.report.AntEventContextLogObserver;
import com.alipay.lookout.remote.report.HttpObserver;
import com.alipay.lookout.remote.step.LookoutRegistry;
import com.alipay.lookout.report.MetricObserver;
import com.alipay.lookout.server.HttpProcessorRegister;
import com.alipay.lookout.support.api.LookoutHelper;
import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.archetype.ManifestFragmentService;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.alipay.sofa.runtime.spi.event.SynchronizedSofaRuntimeEventListener;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Manifest;

import org.apache.commons.lang.StringUtils;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;

/**
 * Lookout-client service
 * 
 */
public class LookoutActivator implements BundleActivator {

    /**
     * A non-empty system property under this key takes priority over the SOFA app name.
     */
    private static final String   CLOUD_NAME          = "cloud_name";

    /**
     * Read with a default of true when the config holds no value.
     */
    public static final String    LOOKOUT_WEB_ENABLE  = "lookout.web.enable";

    /**
     * Assigned on the lookout-log-init thread; code that runs after waitForLog sees it, because
     * countDown happens-before a returning await.
     */
    private Logger                logger;

    /**
     * Set only when autopoll is enabled, so it may stay null; stop and initialize both check for
     * that.
     */
    private LookoutRegistry       lookoutRegistry;

    /**
     * Counted down in a finally block, so waiters are released whether or not getLogger succeeded.
     */
    private final CountDownLatch  loggerLatch         = new CountDownLatch(1);

    /**
     * Created and started only inside the runtime event handler.
     */
    private AppCenterReportProcessor appCenterReportProcessor;

    @Override
    public void start(final BundleContext bundleContext) throws Exception {
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            // A new thread inherits the creating thread's context class loader, so logger setup
            // runs with this bundle's loader set just above.
            Thread initThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        logger = LookoutLoggerFactory.getLogger(LookoutActivator.class);
                    } finally {
                        loggerLatch.countDown();
                    }
                }
            }, "lookout-log-init");
            initThread.start();

            // Registration only; the actual setup waits for the runtime event, so start returns
            // without blocking on it.
            listenSofaRuntimeStartedEvent(bundleContext);
            publishManifestTemplate(bundleContext);
        } finally {
            // Restores the caller's loader even if a registration throws.
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        // Null when lookout or autopoll was disabled, or when the runtime event never arrived.
        if (lookoutRegistry != null) {
            lookoutRegistry.destroy();
        }
    }

    /**
     * Blocks until the log-init thread counts down; an interrupt is turned into a RuntimeException
     * that escapes the caller.
     */
    private void waitForLog() {
        try {
            loggerLatch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException("wait for log init fail", e);
        }
    }

    /**
     * listen to sofa started event
     */
    void listenSofaRuntimeStartedEvent(final BundleContext bundleContext) {
        bundleContext.registerService(SofaRuntimeEventListener.class,
            new SynchronizedSofaRuntimeEventListener() {
                // Held per listener instance so setup runs at most once even if the event is
                // delivered again.
                private AtomicBoolean initialized = new AtomicBoolean(false);

                @Override
                public int getOrder() {
                    return 100;
                }

                @Override
                public boolean support(SofaRuntimeEvent event) {
                    // Only RUNTIME_CREATED events reach handleEvent.
                    return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_CREATED;
                }

                @Override
                public void handleEvent(SofaRuntimeEvent event) {
                    // The flag flips before any work, so if setup returns early or throws, later
                    // events do not retry it.
                    if (initialized.compareAndSet(false, true)) {
                        // getLookoutConfig and getAppName both read app names from this static
                        // holder, so it must be set by now.
                        Preconditions
                            .checkState(SofaFrameworkHolder.sofaFramework != null,
                                "Sofa Framework abnormal state!");
                        // Switch TCL to this bundle's class loader during initialization
                        ClassLoader oldClassLoader = Thread.currentThread()
                            .getContextClassLoader();
                        try {
                            Thread.currentThread().setContextClassLoader(
                                LookoutActivator.class.getClassLoader());

                            // Builds and merges the config first, since the enable switch below is
                            // read from what it copies in.
                            LookoutConfig lookoutConfig = getLookoutConfig();
                            // lookout.enable was just set from lookout_enable (default true); when
                            // false, no registry, observer or processor is created and the logger
                            // is never awaited.
                            if (!lookoutConfig.getBoolean("lookout.enable", true)) {
                                return;
                            }
                            waitForLog();
                            // One address service instance is shared by the HttpObserver built in
                            // initialize and the app-center processor.
                            AppCenterAddressService appCenterAddressService = new AppCenterAddressService();
                            initialize(lookoutConfig, bundleContext, appCenterAddressService);
                            appCenterReportProcessor = new AppCenterReportProcessor(lookoutConfig,
                                appCenterAddressService, Constants.APPCENTER_SOFA_TYPE);
                            appCenterReportProcessor.startProcessor();
                            logger.info("lookout client is started.");
                        } finally {
                            // Restores the event thread's loader whether setup finished or threw.
                            Thread.currentThread().setContextClassLoader(oldClassLoader);
                        }
                    }
                }
            }, null);
    }

    /**
     * initialize lookout
     */
    private void initialize(LookoutConfig lookoutConfig, BundleContext bundleContext,
                            SofaClusterAddressService sofaClusterAddressService) {
        // The HTTP observer is built even when autopoll is off, in which case nothing uses it.
        MetricObserver<LookoutMeasurement> metricObserver = new HttpObserver(lookoutConfig,
            sofaClusterAddressService);
        // Defaults to true in this call when the key holds no value.
        if (lookoutConfig.getBoolean("lookout.autopoll.enable", true)) {
            LookoutRegistry lookoutRegistry = new LookoutRegistry(Clock.SYSTEM, metricObserver,
                lookoutConfig);
            // Common tags added to this registry; app comes from getAppName.
            lookoutRegistry.setCommonTag("app", getAppName());
            // zone is added whenever the property exists, even if empty, while instance_id below
            // needs a non-empty value.
            String zone = System.getProperty("com.alipay.ldc.zone");
            if (zone != null) {
                lookoutRegistry.setCommonTag("zone", zone);
            }
            String instanceId = System.getProperty("com.alipay.instanceid");
            if (StringUtils.isNotEmpty(instanceId)) {
                lookoutRegistry.setCommonTag("instance_id", instanceId);
            }
            // Host name and address both come from NetworkUtil.getLocalAddress, which is called
            // once for each.
            lookoutRegistry.setCommonTag("host", NetworkUtil.getLocalAddress().getHostName());
            lookoutRegistry.setCommonTag("ip", NetworkUtil.getLocalAddress().getHostAddress());

            // Added alongside the HttpObserver; the filter below then splits each batch so the log
            // observer gets only event-context measurements and the others get the rest.
            lookoutRegistry.addMetricObserver(new AntEventContextLogObserver(lookoutConfig));

            //注入
            lookoutRegistry
                .addMetricObserverMeasurementsFilter(new AntEventContextLogMetricObserverMeasurementsFilter());

            // Published to the field only after all tags, observers and the filter are in place.
            this.lookoutRegistry = lookoutRegistry;
        }
        // Outcomes: autopoll only gives the LookoutRegistry; both switches give a composite of
        // both registries; web only gives a composite holding just the DefaultRegistry; neither
        // leaves registry null.
        Registry registry = this.lookoutRegistry;

        if (lookoutConfig.getBoolean(LOOKOUT_WEB_ENABLE, true)) {
            // Only the DefaultRegistry is handed to the HTTP processors; the polling registry is
            // reachable through the composite alone.
            registry = new CompositeRegistry(Clock.SYSTEM);
            DefaultRegistry defaultRegistry = new DefaultRegistry(lookoutConfig);
            if (this.lookoutRegistry != null) {
                ((CompositeRegistry) registry).add(this.lookoutRegistry);
            }
            ((CompositeRegistry) registry).add(defaultRegistry);
            startLookoutHttpService(defaultRegistry, bundleContext);
        }

        // With neither autopoll nor the web switch there is no registry to set.
        if (registry != null) {
            // The same registry that becomes global is the one registerExtendedMetrics is called
            // on.
            Lookout.setRegistry(registry);
            ((MetricRegistry) registry).registerExtendedMetrics();
        }
    }

    /**
     * Registers the HTTP processors on a separate named thread so the event handler does not wait
     * on that registration.
     */
    private void startLookoutHttpService(final DefaultRegistry defaultRegistry,
                                         final BundleContext bundleContext) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                new HttpProcessorRegister(bundleContext).registerProcessors(defaultRegistry);
            }
        });
        thread.setName("lookout-server-starter");
        // Failures surface only through this handler; logger is already set, because initialize
        // runs after waitForLog.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                logger.error("lookout server start failed!", e);
            }
        });
        thread.start();
    }

    /**
     * Reads lookout settings from the app configuration, parses them, and writes them into the
     * config returned by LookoutHelper.getMetricConfig, which is changed in place and returned. A
     * malformed number makes Long.valueOf or Integer.valueOf throw NumberFormatException, which
     * escapes through handleEvent.
     */
    private LookoutConfig getLookoutConfig() {
        SofaRuntimeContext runtimeContext = getSofaRuntimeContext();
        // Fails fast with a NullPointerException when no runtime context was found for the app.
        Preconditions.checkNotNull(runtimeContext);

        AppConfiguration appConf = runtimeContext.getAppConfiguration();

        String enableStr = appConf.getPropertyValue("lookout_enable");
        // Absent means true; otherwise only a value equal to "true", ignoring case, enables, so
        // "yes" gives false.
        boolean enable = enableStr == null ? true : Boolean.valueOf(enableStr);

        String agentHostAddress = appConf.getPropertyValue("lookout_agent_host_address");

        String agentInterval = appConf.getPropertyValue("lookout_polling_interval");
        long pollingInterval = agentInterval == null ? -1 : Long.valueOf(agentInterval);

        String maxMetricsNumStr = appConf.getPropertyValue("lookout_max_metrics_mum");
        // Defaults to 3000 when the property is absent.
        int maxMetricsNum = maxMetricsNumStr == null ? 3000
            : Integer.valueOf(maxMetricsNumStr);

        String batchSizeStr = appConf.getPropertyValue("lookout_report_batch_size");
        int batchSize = batchSizeStr == null ? LookoutConfig.DEFAULT_REPORT_BATCH_SIZE : Integer
            .valueOf(batchSizeStr);

        String serverEnableStr = appConf.getPropertyValue("lookout_server_enable");
        boolean serverEnable = serverEnableStr == null ? true : Boolean.valueOf(serverEnableStr);

        //设置agent上报端口，不用配
        String agentPortStr = appConf.getPropertyValue("lookout_agent_server_port");
        int agentServerPort = agentPortStr == null ? -1 : Integer.parseInt(agentPortStr);

        //ant的 event 内部上报
        String antEventLogEnableStr = appConf.getPropertyValue("lookout_ant_event_log_enable");
        boolean antEventLogEnable = antEventLogEnableStr == null ? true : Boolean
            .valueOf(antEventLogEnableStr);

        // appcenter配置
        String appcenterEnableStr = getDefaultAppCenterValue(appConf,
            "com_alipay_sofa_appcenter_enable");

        String appcenterBaseUrl = getDefaultAppCenterValue(appConf,
            "com_alipay_sofa_appcenter_baseUrl");

        String appcenterPeriodMinutes = getDefaultAppCenterValue(appConf,
            "com_alipay_sofa_appcenter_schedulerPeriodMinutes");

        String appcenterOpenApiPath = getDefaultAppCenterValue(appConf,
            "com_alipay_sofa_appcenter_openapiLookoutConfigPath");

        String offlineAppUrl = getDefaultAppCenterValue(appConf,
            "com_alipay_sofa_appcenter_offlineUrl");

        String onlineAppUrl = getDefaultAppCenterValue(appConf,
            "com_alipay_sofa_appcenter_onlineUrl");

        // create lookout config and merge config
        LookoutConfig lookoutConfig = (LookoutConfig) LookoutHelper.getMetricConfig();
        lookoutConfig.setProperty("app.name", getAppName());
        lookoutConfig.setProperty("lookout.agent.host.address", agentHostAddress);
        lookoutConfig.setProperty("lookout.enable", enable);
        lookoutConfig.setProperty(LOOKOUT_WEB_ENABLE, serverEnable);
        // Passed through as the raw string, possibly null, and later read with getBoolean and a
        // default of true.
        lookoutConfig.setProperty("lookout.autopoll.enable",
            appConf.getPropertyValue("lookout_autopoll_enable"));
        lookoutConfig.setProperty("lookout.autopoll.info.ignore",
            appConf.getPropertyValue("lookout_autopoll_info_ignore"));
        lookoutConfig.setProperty("lookout.max.metrics.number", maxMetricsNum);
        lookoutConfig.setProperty("lookout.report.batch.size", batchSize);
        lookoutConfig.setProperty("lookout.ant.event.log.enable", antEventLogEnable);
        // config appcenter
        lookoutConfig.setProperty(Constants.APPCENTER_ENABLE_KEY, appcenterEnableStr);
        lookoutConfig.setProperty(Constants.APPCENTER_BASEURL_KEY, appcenterBaseUrl);
        lookoutConfig.setProperty(Constants.APPCENTER_PERIOD_MINUTES_KEY,
            appcenterPeriodMinutes);
        lookoutConfig
            .setProperty(Constants.OPENAPI_LOOKOUT_CONFIG_PATH_KEY, appcenterOpenApiPath);
        lookoutConfig.setProperty(Constants.APPCENTER_OFFLINE_URL_KEY, offlineAppUrl);
        lookoutConfig.setProperty(Constants.APPCENTER_ONLINE_URL_KEY, onlineAppUrl);
        // E.g. lookout_polling_interval "30000" sets the NORMAL priority step interval to 30000;
        // unset or non-positive leaves it as it was.
        if (pollingInterval > 0) {
            lookoutConfig.setStepInterval(PRIORITY.NORMAL, pollingInterval);
        }
        if (agentServerPort > -1) {
            lookoutConfig.setProperty("lookout.agent.server.port", agentServerPort);
        }
        return lookoutConfig;
    }

    /**
     * get sofa runtime context
     *
     * @return SofaRuntimeContext
     */
    private SofaRuntimeContext getSofaRuntimeContext() {
        // Takes the first element of a Set, so with several apps the pick follows the set's
        // iteration order; an empty set throws IllegalStateException.
        Set<String> apps = SofaFrameworkHolder.sofaFramework.getSofaFrameworkAppNames();
        Preconditions.checkState(apps.size() > 0);
        String appName = apps.iterator().next();
        return SofaFrameworkHolder.sofaFramework.getSofaRuntimeContext(appName);
    }

    /**
     * get appName
     * 
     * @return
     */
    private String getAppName() {
        // An empty cloud_name falls through to the SOFA app name.
        String cloudName = System.getProperty(CLOUD_NAME);
        if (StringUtils.isNotEmpty(cloudName)) {
            return cloudName;
        }
        Set<String> apps = SofaFrameworkHolder.sofaFramework.getSofaFrameworkAppNames();
        Preconditions.checkState(apps.size() > 0);
        // Same first-element choice as getSofaRuntimeContext, so both pick the same app as long as
        // the set's order holds.
        return apps.iterator().next();
    }

    /**
     * Get config from system property first,
     * and then application configuration property
     *
     * @param appConf
     * @param key
     * @return
     */
    private String getDefaultAppCenterValue(AppConfiguration appConf, String key) {
        String sysValue = System.getProperty(key);
        // isNotBlank, unlike isNotEmpty in getAppName, lets a whitespace-only system property fall
        // through to the app configuration.
        if (StringUtils.isNotBlank(sysValue)) {
            return sysValue;
        }
        return appConf.getPropertyValue(key);
    }

    private void publishManifestTemplate(BundleContext bundleContext) {
        bundleContext.registerService(ManifestFragmentService.class,
            new ManifestFragmentService() {
                @Override
                public Manifest getManifestFragment() {
                    try {
                        // Loads the template through the class loader of this bundle's anonymous
                        // class; an IOException while reading it is rethrown as a
                        // RuntimeException.
                        return new Manifest(this.getClass().getClassLoader()
                            .getResourceAsStream("META-INF/manifest.template.fragment"));
                    } catch (IOException e) {
                        throw new RuntimeException(
                            "Can't found META-INF/manifest.template.fragment "
                                    + "file,please check plugin in lookout-client/META-INF", e);
                    }
                }
            }, null);
    }
}
