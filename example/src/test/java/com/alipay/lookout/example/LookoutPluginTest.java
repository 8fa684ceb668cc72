/*
 * Runs the plug-in end to end through LookoutExample, with stdout and stderr both captured in one
 * buffer so printed reports can be searched. Each test fills the settings, starts the example and
 * then checks one or more of four things: the global Lookout registry, the config from
 * LookoutHelper, the services on the framework context, or the captured output. tearDown restores
 * the real streams, clears the system property and stops any example still running.
 */
package com.alipay.lookout.example;

import com.alipay.lookout.api.Id;
import com.alipay.lookout.api.Lookout;
import com.alipay.lookout.api.Metric;
import com.alipay.lookout.api.PRIORITY;
import com.alipay.lookout.api.Statistic;
import com.alipay.lookout.api.composite.CompositeRegistry;
import com.alipay.lookout.core.config.LookoutConfig;
import com.alipay.lookout.support.api.LookoutHelper;
import com.alipay.sofa.runtime.spi.archetype.ManifestFragmentService;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.alipay.sofa.runtime.spi.server.http.HttpProcessorRegistrar;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import stubs.AgentAndAppCenterServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The plug-in started as the example starts it: on Felix's system bundle, with one app's settings.
 */
public class LookoutPluginTest {

    private final Properties            settings = new Properties();
    /**
     * One buffer for both streams; the PrintStreams built over it flush automatically, so writes
     * reach it at once.
     */
    private final ByteArrayOutputStream output   = new ByteArrayOutputStream();
    /**
     * Saved before setUp swaps the streams, so tearDown can restore the real ones.
     */
    private final PrintStream           stdout   = System.out;
    private final PrintStream           stderr   = System.err;
    private LookoutExample              example;

    @Before
    public void setUp() {
        // Setting keys use underscores; the first test expects them in the config with dots, and
        // this 200 as the NORMAL step interval.
        settings.setProperty("lookout_polling_interval", "200");
        // The setting says true but the system property says false, and the first test expects
        // false in the config, so the system property must win.
        settings.setProperty("com_alipay_sofa_appcenter_enable", "true");
        System.setProperty("com_alipay_sofa_appcenter_enable", "false");
        System.setOut(new PrintStream(output, true));
        System.setErr(new PrintStream(output, true));
    }

    @After
    public void tearDown() throws Exception {
        System.setOut(stdout);
        System.setErr(stderr);
        System.clearProperty("com_alipay_sofa_appcenter_enable");
        if (example != null) {
            example.stop();
        }
    }

    @Test
    public void runtimeCreatedBuildsConfigRegistryAndServices() throws Exception {
        settings.setProperty("lookout_report_batch_size", "7");
        example = new LookoutExample(0, "demo", settings);
        BundleContext context = example.getContext();
        // The cast assumes the helper hands back the LookoutConfig the plug-in built.
        LookoutConfig config = (LookoutConfig) LookoutHelper.getMetricConfig();
        assertEquals("demo", config.getString("app.name"));
        assertEquals("7", config.getString("lookout.report.batch.size"));
        // false from the system property, not true from the settings.
        assertEquals("false", config.getString("com.alipay.sofa.appcenter.enable"));
        assertEquals(200, config.getStepInterval(PRIORITY.NORMAL));
        assertTrue(Lookout.registry() instanceof CompositeRegistry);

        Set<String> paths = new HashSet<String>();
        // Registrars come on the plug-in's own thread, so this waits for all four before
        // collecting their paths.
        for (ServiceReference<HttpProcessorRegistrar> reference : registrars(context, 4)) {
            paths.add(context.getService(reference).getPath());
        }
        assertEquals(new HashSet<String>(Arrays.asList("/metrics/*", "/jvm/*", "/os/*",
            "/log/*")), paths);
        assertTrue(context.getService(context.getServiceReference(ManifestFragmentService.class))
            .getManifestFragment().getMainAttributes().getValue("Import-Package")
            .contains("com.alipay.lookout.api"));

        // A second RUNTIME_CREATED sent straight to a listener must keep the registry already
        // installed.
        Object registry = Lookout.registry();
        context.getService(context.getServiceReference(SofaRuntimeEventListener.class))
            .handleEvent(new SofaRuntimeEvent(SofaRuntimeEvent.Type.RUNTIME_CREATED));
        assertSame(registry, Lookout.registry());
    }

    @Test
    public void disabledLeavesNoRegistryAndNoProcessors() throws Exception {
        // Lookout's registry is static and survives earlier tests, so it is cleared first to make
        // the null check meaningful.
        Lookout.setRegistry(null);
        settings.setProperty("lookout_enable", "false");
        example = new LookoutExample(0, "demo", settings);
        assertNull(Lookout.registry());
        // Checked at once, with no wait, after the constructor returns.
        assertTrue(example.getContext().getServiceReferences(HttpProcessorRegistrar.class, null)
            .isEmpty());
    }

    @Test
    public void withoutServerAndAutopollNoRegistryIsSetAndTheClientStarts() throws Exception {
        Lookout.setRegistry(null);
        settings.setProperty("lookout_server_enable", "false");
        settings.setProperty("lookout_autopoll_enable", "false");
        example = new LookoutExample(0, "demo", settings);
        assertNull(Lookout.registry());
        // The whole output is passed as the failure message.
        assertTrue(output.toString(), output.toString().contains("lookout client is started."));
    }

    @Test
    public void metricsReachAgentAndEventContextLogUntilStopped() throws Exception {
        // The stub server stands in for the agent, with no entries and /none as its path.
        HttpServer agent = AgentAndAppCenterServer.start(0, new Properties(), "/none");
        settings.setProperty("lookout_agent_host_address",
            "127.0.0.1:" + agent.getAddress().getPort());
        example = new LookoutExample(0, "demo", settings);
        Lookout.registry().register(metric("app.requests", new HashMap<String, String>()));
        Map<String, String> tags = new HashMap<String, String>();
        tags.put("appName", "demo");
        tags.put("cnlPdCode", "p1");
        tags.put("cnlEventCode", "e1");
        tags.put("eventPdCode", "p2");
        tags.put("eventCode", "e2");
        tags.put("phaseCode", "ph");
        // Tags for the event-context metric, whose log line the next wait expects.
        Lookout.registry().register(metric("ant_event_context_metrics", tags));

        // Tag values joined by ^ in the order appName, cnlPdCode, cnlEventCode, eventPdCode,
        // eventCode, phaseCode. Then come count and rate (3, 0.5), then elapPerExec, totalTime and
        // max (2, 6, 4), all from metric().
        waitFor("(demo^p1^e1^p2^e2^ph^)(3^0.5)(2^6^4)");
        // Output naming app.requests on the agent side shows the plain metric reached it.
        waitFor("agent: app.requests");
        String report = output.toString();
        assertTrue(report, report.contains("\"app\":\"demo\""));
        assertTrue(report, report.contains("\"host\":") && report.contains("\"ip\":"));
        // The event-context metric is logged but must not be sent to the agent.
        assertFalse(report, report.contains("agent: ant_event_context_metrics"));

        example.stop();
        example = null;
        // After stop, 300 ms lets any report already in progress finish before the buffer is
        // cleared.
        Thread.sleep(300);
        output.reset();
        // 600 ms covers three 200 ms polling intervals, during which no further agent line may
        // appear.
        Thread.sleep(600);
        agent.stop(0);
        assertFalse(output.toString().contains("agent:"));
    }

    @Test
    public void processorsAnswerThroughTheirRegistrars() throws Exception {
        example = new LookoutExample(0, "demo", settings);
        // Waits until the processors are registered, and therefore served, before requesting them.
        registrars(example.getContext(), 4);
        Lookout.registry().register(metric("app.requests", new HashMap<String, String>()));
        String base = "http://127.0.0.1:" + example.getPort();
        String metrics = get(base + "/metrics/");
        // The metrics answer must hold both the registered metric and jvm.threads.
        assertTrue(metrics, metrics.contains("app.requests.count") && metrics.contains("jvm.threads"));
        assertTrue(get(base + "/jvm/").contains("\"heap\""));
        assertTrue(get(base + "/os/").contains("\"availableProcessors\""));
        // The ANTEVENTCONTEXT-LOG logger is expected at INFO, so TRACE and DEBUG must be off for
        // it.
        assertTrue(get(base + "/log/ANTEVENTCONTEXT-LOG").contains("\"level\":\"INFO\""));
    }

    /**
     * Every metric built here reports the same fixed statistics, which the expected event-context
     * line spells out.
     */
    private static Metric metric(String name, Map<String, String> tags) {
        final Id id = new Id(name, tags);
        return new Metric() {
            @Override
            public Id id() {
                return id;
            }

            @Override
            public Map<Statistic, Object> measure() {
                Map<Statistic, Object> values = new EnumMap<Statistic, Object>(Statistic.class);
                values.put(Statistic.count, 3);
                values.put(Statistic.rate, 0.5);
                values.put(Statistic.elapPerExec, 2);
                values.put(Statistic.totalTime, 6);
                values.put(Statistic.max, 4);
                return values;
            }
        };
    }

    /**
     * Polls every 50 ms for up to about 5 s, then returns whatever references it has, even fewer
     * than count, so callers must check the result themselves.
     */
    private static Collection<ServiceReference<HttpProcessorRegistrar>> registrars(BundleContext context,
                                                                                  int count)
                                                                                            throws Exception {
        Collection<ServiceReference<HttpProcessorRegistrar>> references = null;
        for (int i = 0; i < 100; i++) {
            references = context.getServiceReferences(HttpProcessorRegistrar.class, null);
            if (references.size() >= count) {
                break;
            }
            Thread.sleep(50);
        }
        return references;
    }

    /**
     * Polls for up to about 5 s, then asserts, with the whole output as the failure message.
     */
    private void waitFor(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !output.toString().contains(text); i++) {
            Thread.sleep(50);
        }
        assertTrue(output.toString(), output.toString().contains(text));
    }

    private static String get(String url) throws Exception {
        // With \A as the delimiter, next() returns the whole body as one token; an empty body
        // makes it throw NoSuchElementException.
        return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
