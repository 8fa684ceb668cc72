/*
 * Periodically asks AppCenter which lookout agents to report to and whether reporting is switched
 * off, then applies the answer. startProcessor reads config and local identity once and schedules
 * the pull. Each run resolves a base URL, builds a GET request carrying the app's name, address,
 * zone and type, deserializes the reply, and pushes the host list into the address service and the
 * two report flags into the lookout config. A failed or empty pull leaves the earlier settings in
 * place.
 */
package com.alipay.lookout.client.appcenter.processor;

import com.alipay.lookout.client.appcenter.client.AppCenterHttpClient;
import com.alipay.lookout.client.appcenter.cluster.AppCenterAddressService;
import com.alipay.lookout.client.appcenter.exception.UncaughtExceptionHandler;
import com.alipay.lookout.client.appcenter.factory.AppCenterThreadFactory;
import com.alipay.lookout.client.appcenter.model.AppCenterConfiguredModel;
import com.alipay.lookout.client.appcenter.model.Constants;
import com.alipay.lookout.client.appcenter.utils.AppCenterDeserializeUtils;
import com.alipay.lookout.common.log.LookoutLoggerFactory;
import com.alipay.lookout.common.utils.NetworkUtil;
import com.alipay.lookout.core.config.LookoutConfig;
import com.alipay.lookout.remote.report.AddressService;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Pull the ip list of target lookout agent
 */
public class AppCenterReportProcessor {

    private final static Logger logger          = LookoutLoggerFactory.getLogger(AppCenterReportProcessor.class);

    private final LookoutConfig                lookoutConfig;

    private final AddressService               addressService;

    private AppCenterHttpClient                appCenterHttpClient      = null;

    /**
     * Lets the base URL be logged only on the first run that finds one.
     */
    private AtomicBoolean                      appCenterUrlInitialized  = new AtomicBoolean(false);

    private String                             appType                  = null;

    private ScheduledExecutorService           scheduledExecutorService = null;

    private String                             appName                  = null;

    private String                             currentIp                = null;

    private String                             zone                     = null;

    public AppCenterReportProcessor(LookoutConfig lookoutConfig, AddressService addressService,
                                    String appType) {
        this.lookoutConfig = lookoutConfig;
        this.addressService = addressService;
        this.appCenterHttpClient = AppCenterHttpClient.getAppCenterHttpClientSingleton();
        this.appType = appType;
    }

    /**
     * Each call builds a new executor and starts another pull loop.
     */
    public void startProcessor() {

        // Only a value equal to "false", ignoring case, disables the pull; a missing or any other
        // value lets it start.
        if (Boolean.FALSE.toString().equalsIgnoreCase(
            lookoutConfig.getString(Constants.APPCENTER_ENABLE_KEY))) {
            logger
                .warn("Reported to AppCenter is unable because [com_alipay_sofa_appcenter_enable] configured is false!");
            return;
        }

        this.scheduledExecutorService = new ScheduledThreadPoolExecutor(1, //
            new AppCenterThreadFactory("appcenter-pull-console",
                UncaughtExceptionHandler.INSTANCE));

        int periodMinutes = Constants.APP_CENTER_DEFAULT_PULL_MINUTES;
        String periodMinutesStr = lookoutConfig
            .getString(Constants.APPCENTER_PERIOD_MINUTES_KEY);
        // A blank setting keeps the 5-minute default, and "10" gives ten minutes. A non-numeric
        // value makes parseInt throw here, and a zero or negative period makes scheduleAtFixedRate
        // reject the task.
        if (!StringUtils.isBlank(periodMinutesStr)) {
            periodMinutes = Integer.parseInt(periodMinutesStr);
        }

        // Captured once, so every later run sends the same identity; zone comes from a JVM system
        // property, not the lookout config.
        this.appName = lookoutConfig.getString("app.name");
        this.zone = System.getProperty("com.alipay.ldc.zone");
        this.currentIp = NetworkUtil.getLocalAddress().getHostAddress();

        run(periodMinutes);
    }

    private void run(long schedulerPeriodMinutes) {

        // The initial delay is zero, so the first pull happens right away, then every period
        // minutes on the single pool thread.
        this.scheduledExecutorService.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                // The whole run catches Throwable because a fixed-rate task that throws is never
                // run again.
                try {
                    logger.info(Thread.currentThread().getName() + " is running:");
                    String baseUrl = getAppCenterBaseUrl();
                    if (StringUtils.isBlank(baseUrl)) {
                        logger
                            .info("Reported to AppCenter is unable because no available AppCenter addresses found!");
                        return;
                    }
                    if (appCenterUrlInitialized.compareAndSet(false, true)) {
                        logger.info("AppCenter console url is " + baseUrl);
                    }

                    String path = lookoutConfig
                        .getString(Constants.OPENAPI_LOOKOUT_CONFIG_PATH_KEY);
                    if (StringUtils.isBlank(path)) {
                        path = Constants.APP_CENTER_DEFAULT_PATH;
                    }

                    StringBuilder requestStringBuilder = new StringBuilder();
                    requestStringBuilder.append(baseUrl).append(path);
                    // appName is always present, even as an empty value, so later optional
                    // parameters can start with &. With appName demo, blank ip and zone, and type
                    // SOFA, the query is ?appName=demo&appType=SOFA.
                    if (StringUtils.isNotBlank(appName)) {
                        requestStringBuilder.append("?appName=").append(appName);
                    } else {
                        requestStringBuilder.append("?appName=").append("");
                    }
                    if (StringUtils.isNotBlank(currentIp)) {
                        requestStringBuilder.append("&ip=").append(currentIp);
                    }
                    if (StringUtils.isNotBlank(zone)) {
                        requestStringBuilder.append("&zone=").append(zone);
                    }
                    if (StringUtils.isNotBlank(appType)) {
                        requestStringBuilder.append("&appType=").append(appType);
                    }

                    String requestPath = requestStringBuilder.toString();
                    String responseStr = appCenterHttpClient.executeGet(requestPath);
                    // A blank reply or one that yields no model changes nothing, so the previous
                    // agent list and flags stay in effect.
                    if (StringUtils.isBlank(responseStr)) {
                        return;
                    }

                    AppCenterConfiguredModel appCenterConfiguredModel = AppCenterDeserializeUtils
                        .deserializeModel(responseStr);
                    if (appCenterConfiguredModel == null) {
                        return;
                    }
                    logger.info("Pull result : " + appCenterConfiguredModel);

                    // Only an AppCenterAddressService takes the host list; with any other address
                    // service the flags below are still applied.
                    if (addressService instanceof AppCenterAddressService) {
                        AppCenterAddressService appCenterAddressService = (AppCenterAddressService)addressService;
                        appCenterAddressService.setAgentServerVipList(appCenterConfiguredModel
                            .getLookoutAgentHostList());
                    }
                    // A closed info report sets the ignore flag to true, and a closed metrics
                    // report turns autopoll off. With both false, info reporting stays on and
                    // autopoll stays enabled.
                    lookoutConfig.setProperty("lookout.autopoll.info.ignore",
                        appCenterConfiguredModel.isInfoLookoutReportClosed());
                    lookoutConfig.setProperty("lookout.autopoll.enable",
                        !appCenterConfiguredModel.isMetricsLookoutReportClosed());
                } catch (Throwable throwable) {
                    logger.error("Scheduler task error!", throwable);
                }
            }
        }, 0, schedulerPeriodMinutes, TimeUnit.MINUTES);
    }

    /**
     * Resolved on every run. A configured baseUrl is used without probing; otherwise the online
     * URL and then the offline URL, each with a built-in default, are probed and the first that
     * connects wins, else null.
     */
    private String getAppCenterBaseUrl() {

        String baseUrl = lookoutConfig.getString(Constants.APPCENTER_BASEURL_KEY);
        if (!StringUtils.isBlank(baseUrl)) {
            return baseUrl;
        }

        String onlineUrl = lookoutConfig.getString(Constants.APPCENTER_ONLINE_URL_KEY,
            Constants.APPCENTER_ONLINE_VIP_HOST_DEFAULT);
        if (this.appCenterHttpClient.isConnectionSuccess(onlineUrl)) {
            return onlineUrl;
        }

        String offlineUrl = lookoutConfig.getString(Constants.APPCENTER_OFFLINE_URL_KEY,
            Constants.APPCENTER_OFFLINE_VIP_HOST_DEFAULT);
        if (this.appCenterHttpClient.isConnectionSuccess(offlineUrl)) {
            return offlineUrl;
        }
        return null;
    }
}
