/*
 * Tests the AppCenter pull against a local HTTP server, started from the stub helper, that serves
 * the entries set up in startAppCenter. The first test points the online URL at a closed port and
 * the offline URL at that server. It then starts the report processor and waits for the switches
 * and agent hosts to reach the config and the address service. The second test checks that turning
 * the pull off leaves the config untouched. The third feeds raw answer strings straight to the
 * deserializer.
 */
package com.alipay.lookout.client.appcenter;

import com.alipay.lookout.client.appcenter.cluster.AppCenterAddressService;
import com.alipay.lookout.client.appcenter.model.AppCenterConfiguredModel;
import com.alipay.lookout.client.appcenter.model.Constants;
import com.alipay.lookout.client.appcenter.processor.AppCenterReportProcessor;
import com.alipay.lookout.client.appcenter.utils.AppCenterDeserializeUtils;
import com.alipay.lookout.core.config.LookoutConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.AgentAndAppCenterServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Pulling the agent hosts and the two switches from an AppCenter on this machine.
 */
public class AppCenterTest {

    private HttpServer    appCenter;
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty config.
     */
    private LookoutConfig config = new LookoutConfig();

    @Before
    public void startAppCenter() throws Exception {
        Properties entries = new Properties();
        // The host value has a blank entry between its commas; the first test expects two hosts,
        // so the blank one must be dropped.
        entries.setProperty("demo.lookoutAgentHost", "127.0.0.1:7201, ,127.0.0.2");
        // Both switches are true, and the first test expects autopoll to end up disabled and info
        // to be ignored.
        entries.setProperty("demo.infoLookoutReportClosed", "true");
        entries.setProperty("demo.metricsLookoutReportClosed", "true");
        // The port is passed as 0 and read back later through getAddress to build the URLs.
        appCenter = AgentAndAppCenterServer.start(0, entries, Constants.APP_CENTER_DEFAULT_PATH);
        // The app name demo matches the demo. prefix on every served entry.
        config.setProperty("app.name", "demo");
    }

    @After
    public void stopAppCenter() {
        appCenter.stop(0);
    }

    @Test
    public void firstReachableAppCenterGivesHostsAndSwitches() throws Exception {
        // Binding a free port and closing it at once gives a local port that should have no
        // listener, so the online URL fails to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        config.setProperty(Constants.APPCENTER_ONLINE_URL_KEY,
            "http://127.0.0.1:" + closed.getLocalPort());
        config.setProperty(Constants.APPCENTER_OFFLINE_URL_KEY, "http://127.0.0.1:"
                                                                + appCenter.getAddress().getPort());
        AppCenterAddressService addressService = new AppCenterAddressService();
        new AppCenterReportProcessor(config, addressService, "SOFA").startProcessor();
        // The pull runs in the background; this polls every 50 ms, for up to about 5 s, until the
        // first switch key appears.
        for (int i = 0; i < 100 && config.getString("lookout.autopoll.enable") == null; i++) {
            Thread.sleep(50);
        }
        // Each default is the opposite of the expected value, so a key that never arrived fails
        // the assertion.
        assertFalse(config.getBoolean("lookout.autopoll.enable", true));
        assertTrue(config.getBoolean("lookout.autopoll.info.ignore", false));
        // Two, not three: the blank middle entry of the served host list is dropped.
        assertEquals(2, addressService.getAgentServerVipList().size());
        assertTrue(addressService.isAgentServerExisted());
    }

    @Test
    public void disabledPullsNothing() throws Exception {
        // The upper-case FALSE is expected to turn the pull off.
        config.setProperty(Constants.APPCENTER_ENABLE_KEY, "FALSE");
        config.setProperty(Constants.APPCENTER_BASEURL_KEY, "http://127.0.0.1:"
                                                            + appCenter.getAddress().getPort());
        new AppCenterReportProcessor(config, new AppCenterAddressService(), "SOFA")
            .startProcessor();
        // With no event to wait on, a fixed pause gives any pull time to run; the key must still
        // be absent afterwards.
        Thread.sleep(500);
        assertNull(config.getString("lookout.autopoll.enable"));
    }

    @Test
    public void answersWithoutSuccessOrHostsAreRead() {
        // A blank body and an answer with success false both give null.
        assertNull(AppCenterDeserializeUtils.deserializeModel(" "));
        assertNull(AppCenterDeserializeUtils.deserializeModel("{\"success\":false}"));
        // success is given as the string TRUE and is expected to be accepted. With no
        // lookoutAgentHost in data, the host list is null rather than empty.
        AppCenterConfiguredModel model = AppCenterDeserializeUtils
            .deserializeModel("{\"success\":\"TRUE\",\"data\":{\"infoLookoutReportClosed\":false,"
                              + "\"metricsLookoutReportClosed\":true}}");
        assertNull(model.getLookoutAgentHostList());
        assertTrue(model.isMetricsLookoutReportClosed());
    }
}
