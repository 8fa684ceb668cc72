/*
 * Works out which lookout agent address the reporter should use. An explicit test URL comes first.
 * Next comes a node picked from a cluster that is built lazily, from AntVip in the "shared"
 * environment or from the sofa-cluster registry otherwise. The configured VIP is the last
 * fallback. The cluster is built at most once, guarded by clusterInitialized. The picked node
 * stays in nodeCache until the cluster's first node carries a newer creation timestamp or
 * clearAddressCache is called.
 */
package com.alipay.lookout.client.report;

import com.alipay.lookout.common.log.LookoutLoggerFactory;
import com.alipay.lookout.remote.report.Address;
import com.alipay.lookout.remote.report.AddressService;
import com.alipay.sofa.cluster.core.Cluster;
import com.alipay.sofa.cluster.core.ClusterEngine;
import com.alipay.sofa.cluster.core.node.Node;
import com.alipay.sofa.cluster.registry.adapter.RegistryService;
import com.antcloud.antvip.client.AntVipCommonClient;
import com.antcloud.antvip.client.AntVipInstanceInfo;
import com.antcloud.antvip.client.AntVipListener;
import com.antcloud.antvip.client.RealServer;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * get agent cluster address from sofa-cluster
 */
public class SofaClusterAddressService implements AddressService {

    private static final Logger       logger             = LookoutLoggerFactory
                                                             .getLogger(SofaClusterAddressService.class);
    private static final String       AGENT_SERVICE_KEY  = "com.alipay.lookout.agent";

    private Address                   agentServerVip;
    private Address                   agentTestUrl;

    private final String              appName;
    /**
     * Each thread gets its own Random, created the first time it is used.
     */
    private final ThreadLocal<Random> randomThreadLocal  = new ThreadLocal<Random>() {
                                                             @Override
                                                             protected Random initialValue() {
                                                                 return new Random();
                                                             }
                                                         };

    private Cluster                   clusterCache;
    private Node                      nodeCache;

    /**
     * This is set on the first initialization attempt and is never reset, so the cluster is only
     * ever built once.
     */
    private final AtomicBoolean       clusterInitialized = new AtomicBoolean(false);

    public SofaClusterAddressService() {
        this(null);
    }

    /**
     * @param appName the app name used when subscribing to the agent service outside antcloud,
     * may be null
     */
    public SofaClusterAddressService(final String appName) {
        this.appName = appName;
    }

    private Cluster getCluster() {
        if (clusterCache != null) {
            return clusterCache;
        }

        // Only the caller that wins the compare-and-set builds the cluster. Concurrent callers get
        // null until clusterCache is assigned. If the build throws, for example on a blank
        // instance id, the flag stays set and every later call returns null.
        if (clusterInitialized.compareAndSet(false, true)) {
            if (isAntCloud()) {
                String datacenter = System.getProperty("com.alipay.datacenter");
                String instanceId = System.getProperty("com.alipay.instanceid");
                if (StringUtils.isBlank(instanceId)) {
                    throw new IllegalStateException(
                        "confreg instanceId should not be blank in antcloud env");
                }
                this.clusterCache = getClusterByAntVip(instanceId, datacenter);
            } else {
                ClusterEngine clusterEngine = new ClusterEngine();
                clusterEngine.getRegistryService().subscribe(this.appName,
                    new RegistryService.Key(AGENT_SERVICE_KEY));
                this.clusterCache = clusterEngine.getCluster(AGENT_SERVICE_KEY);
            }
            return this.clusterCache;
        }
        return null;
    }

    /**
     * Cluster backed by AntVip. Each non-empty change replaces the node list as a whole, so
     * readers see either the old list or the new one. A null or empty change keeps the last known
     * nodes.
     */
    private static class AntCloudVipCluster implements Cluster, AntVipListener {
        volatile List<Node> nodeList = new ArrayList<Node>(0);

        public void onChanged(List<RealServer> realServerList) {
            if (realServerList != null && realServerList.size() > 0) {
                List<Node> nodes = new ArrayList<Node>();
                for (RealServer realServer : realServerList) {
                    Node node = getNodeFromRealServer(realServer);
                    nodes.add(node);
                }
                this.nodeList = nodes;
            }
        }

        @Override
        public List<Node> getNodes() {
            // Callers get a read-only view of whichever list is current at the moment of the call.
            return Collections.unmodifiableList(nodeList);
        }
    }

    private static Node getNodeFromRealServer(RealServer realServer) {
        Node node = new Node();
        node.setIp(realServer.getIp());
        // The node port is the real server's health-check port, not a service port.
        node.setPort(realServer.getHealthCheckPort());
        return node;
    }

    private Cluster getClusterByAntVip(String instanceId, String datacenter) {
        AntVipCommonClient.setDatacenter(datacenter);
        AntVipCommonClient client = AntVipCommonClient.getInstance();
        AntVipInstanceInfo instanceInfo = new AntVipInstanceInfo();
        instanceInfo.setInstanceId(instanceId);
        instanceInfo.setProduct("LOOKOUT_AGENT");

        AntCloudVipCluster antCloudVipCluster = new AntCloudVipCluster();
        try {
            List<RealServer> serverList = client.getRealServers(instanceInfo);
            for (RealServer realServer : serverList) {
                // The initial servers are added straight into the empty list before the listener
                // is registered below.
                antCloudVipCluster.nodeList.add(getNodeFromRealServer(realServer));
            }
        } catch (Throwable e) {
            // When the initial fetch fails, the cluster starts with no nodes and depends on later
            // listener callbacks to fill it.
            logger.warn("get lookout aget nodes from antCloudVip: {}", e.getMessage());
        }

        // The listener is registered even when the initial fetch failed.
        client.addListener(instanceInfo, antCloudVipCluster);
        return antCloudVipCluster;
    }

    private static Boolean isAntCloud() {
        // The environment counts as AntCloud only when com.alipay.env equals "shared", ignoring
        // case.
        return "shared".equalsIgnoreCase(System.getProperty("com.alipay.env"));
    }

    public Address getAgentTestUrl() {
        return agentTestUrl;
    }

    public void setAgentTestUrl(String agentTestUrl) {
        // A null or empty value is ignored, and any earlier address is kept.
        if (!Strings.isNullOrEmpty(agentTestUrl)) {
            this.agentTestUrl = new Address(agentTestUrl);
        }
    }

    public Address getAgentServerVip() {
        return agentServerVip;
    }

    public void setAgentServerVip(String agentServerVip) {
        // As with the test URL, a null or empty value leaves the current VIP unchanged.
        if (!Strings.isNullOrEmpty(agentServerVip)) {
            this.agentServerVip = new Address(agentServerVip);
        }
    }

    /**
     * This reports true when any of the three sources is available. Reaching the cluster check may
     * trigger the one-time cluster build.
     */
    public boolean isAgentServerExisted() {
        if (agentTestUrl != null) {
            return true;
        }

        if (agentServerVip != null) {
            return true;
        }

        Cluster cluster = getCluster();

        if (cluster != null) {
            List<Node> nodes = cluster.getNodes();
            return nodes != null && nodes.size() > 0;
        } else {
            return false;
        }
    }

    public Address getAgentServerHost() {
        if (agentTestUrl != null) {
            return agentTestUrl;
        }

        // Unlike isAgentServerExisted, this checks cluster nodes before the VIP, so a configured
        // VIP is only used when no node can be selected.
        Cluster cluster = getCluster();

        Address addr = null;

        if (cluster != null) {
            List<Node> nodes = cluster.getNodes();
            if (nodes != null && nodes.size() > 0) {
                addr = selectAvailableAddress(nodes);
            }
        }

        if (addr == null) {
            // The result may be null when there is no cluster node and no VIP was set.
            return agentServerVip;
        } else {
            return addr;
        }
    }

    /**
     * Clearing the cache makes the next selectAvailableAddress call pick a fresh random node.
     */
    public synchronized void clearAddressCache() {
        this.nodeCache = null;
    }

    /**
     * The selection is sticky: a cached node is reused until it is judged out of date. Otherwise a
     * random index in [0, size) is drawn, so with 3 nodes nextInt(3) returns 0, 1 or 2. The chosen
     * node is then cached. The method requires a non-empty list.
     */
    synchronized Address selectAvailableAddress(List<Node> nodes) {
        if (nodeCache != null) {
            if (isOutofDate(nodeCache, nodes)) {
                nodeCache = null;
            } else {
                return new Address(nodeCache.getIp(), nodeCache.getPort());
            }
        }

        int randomNodeIdx = randomThreadLocal.get().nextInt(nodes.size());
        logger.debug("select idx:{} from nodes:{}", randomNodeIdx, nodes);
        Node n = nodes.get(randomNodeIdx);
        nodeCache = n;
        return new Address(n.getIp(), n.getPort());
    }

    private boolean isOutofDate(Node target, List<Node> nodes) {
        // Only the first node of the current list is compared. If the cached node's timestamp is
        // 100 and the first node's is 150, then 150 - 100 = 50 > 0 and a new node is selected.
        // Equal timestamps keep the cached node.
        return nodes.get(0).getCreatedTimeStamp() - target.getCreatedTimeStamp() > 0;
    }
}
