/*
 * Stand-in for the service-discovery library's engine (its registry server is not here): a
 * subscribed key's nodes are read from the system property of that name, "ip:port" comma-separated.
 */
package com.alipay.sofa.cluster.core;

import com.alipay.sofa.cluster.core.node.Node;
import com.alipay.sofa.cluster.registry.adapter.RegistryService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClusterEngine {

    private final Map<String, Cluster> clusters = new ConcurrentHashMap<String, Cluster>();

    public RegistryService getRegistryService() {
        return new RegistryService() {
            @Override
            public void subscribe(String appName, Key key) {
                final List<Node> nodes = new ArrayList<Node>();
                for (String address : System.getProperty(key.getName(), "").split(",")) {
                    String[] ipPort = address.trim().split(":");
                    if (ipPort.length == 2) {
                        Node node = new Node();
                        node.setIp(ipPort[0]);
                        node.setPort(Integer.parseInt(ipPort[1]));
                        nodes.add(node);
                    }
                }
                clusters.put(key.getName(), new Cluster() {
                    @Override
                    public List<Node> getNodes() {
                        return Collections.unmodifiableList(nodes);
                    }
                });
            }
        };
    }

    /**
     * Null for a key that was not subscribed.
     */
    public Cluster getCluster(String key) {
        return clusters.get(key);
    }
}
