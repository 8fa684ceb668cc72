/*
 * Tests how the agent address is chosen and how cluster nodes are cached. In
 * AppCenterAddressService, a set test URL beats the com.alipay.lookout.agent system property. That
 * property beats a set VIP, and the VIP beats the AppCenter host list. Another test resolves the
 * host from antvip properties when the environment is SHARED. The node test checks which node
 * SofaClusterAddressService keeps. The after method clears every system property the tests set,
 * since they would otherwise reach later tests.
 */
package com.alipay.lookout.client.report;

import com.alipay.lookout.client.appcenter.cluster.AppCenterAddressService;
import com.alipay.sofa.cluster.core.node.Node;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Finding the agent: test URL, cluster node, VIP, then AppCenter's hosts.
 */
public class SofaClusterAddressServiceTest {

    @After
    public void clearProperties() {
        System.clearProperty("com.alipay.lookout.agent");
        System.clearProperty("com.alipay.env");
        System.clearProperty("com.alipay.instanceid");
        System.clearProperty("antvip.LOOKOUT_AGENT");
    }

    @Test
    public void agentIsFoundInOrder() {
        AppCenterAddressService service = new AppCenterAddressService();
        // The blank and empty entries are dropped, leaving one host, which is used while nothing
        // with higher precedence is set.
        service.setAgentServerVipList(Arrays.asList(" ", "127.0.0.4:4", ""));
        assertEquals(1, service.getAgentServerVipList().size());
        assertEquals("127.0.0.4:4", service.getAgentServerHost().toString());
        // A set VIP takes precedence over the host list.
        service.setAgentServerVip("127.0.0.3:3");
        assertEquals("127.0.0.3:3", service.getAgentServerHost().toString());

        // A new service is built after the property is set; the property then wins over the VIP.
        System.setProperty("com.alipay.lookout.agent", "127.0.0.2:2");
        service = new AppCenterAddressService();
        service.setAgentServerVip("127.0.0.3:3");
        assertEquals("127.0.0.2:2", service.getAgentServerHost().toString());
        // The test URL takes precedence over everything else.
        service.setAgentTestUrl("127.0.0.1:1");
        assertEquals("127.0.0.1:1", service.getAgentServerHost().toString());
    }

    @Test
    public void sharedEnvironmentFindsAgentThroughAntVip() {
        // All three are needed here: the SHARED environment, an instance id, and the agent address
        // under antvip.LOOKOUT_AGENT.
        System.setProperty("com.alipay.env", "SHARED");
        System.setProperty("com.alipay.instanceid", "instance");
        System.setProperty("antvip.LOOKOUT_AGENT", "127.0.0.5:5");
        assertEquals("127.0.0.5:5", new SofaClusterAddressService().getAgentServerHost()
            .toString());
    }

    @Test
    public void cachedNodeIsKeptUntilFirstNodeIsNewer() {
        SofaClusterAddressService service = new SofaClusterAddressService();
        // Port 1, created at 100, is cached. Port 2 has the same created time and does not replace
        // it, so port 1 comes back again.
        assertEquals(1, service.selectAvailableAddress(Arrays.asList(node(1, 100))).getPort());
        assertEquals(1, service.selectAvailableAddress(Arrays.asList(node(2, 100))).getPort());
        // Port 3 was created later, at 150, so it replaces the cached node.
        assertEquals(3, service.selectAvailableAddress(Arrays.asList(node(3, 150))).getPort());
        service.clearAddressCache();
        // With the cache cleared there is nothing to compare against, so even the older node,
        // created at 50, is taken.
        assertEquals(4, service.selectAvailableAddress(Arrays.asList(node(4, 50))).getPort());
    }

    private static Node node(int port, long createdTimeStamp) {
        Node node = new Node();
        node.setIp("127.0.0.1");
        node.setPort(port);
        node.setCreatedTimeStamp(createdTimeStamp);
        return node;
    }
}
