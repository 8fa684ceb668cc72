/* Stand-in for the service-discovery library's node: an ip, a port and when it was created. */
package com.alipay.sofa.cluster.core.node;

public class Node {

    private String ip;
    private int    port;
    private long   createdTimeStamp = System.currentTimeMillis();

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public long getCreatedTimeStamp() {
        return createdTimeStamp;
    }

    public void setCreatedTimeStamp(long createdTimeStamp) {
        this.createdTimeStamp = createdTimeStamp;
    }

    @Override
    public String toString() {
        return ip + ":" + port;
    }
}
