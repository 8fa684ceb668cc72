/* Stand-in for the service-discovery library's cluster: the nodes of one service. */
package com.alipay.sofa.cluster.core;

import com.alipay.sofa.cluster.core.node.Node;

import java.util.List;

public interface Cluster {

    List<Node> getNodes();
}
