/* Stand-in for the metrics library's agent address: an ip and, where named, a port. */
package com.alipay.lookout.remote.report;

public class Address {

    private final String ip;
    private final int    port;

    /**
     * "host" or "host:port"; without a port, getPort() is -1.
     */
    public Address(String address) {
        int colon = address.lastIndexOf(':');
        this.ip = (colon < 0 ? address : address.substring(0, colon)).trim();
        this.port = colon < 0 ? -1 : Integer.parseInt(address.substring(colon + 1).trim());
    }

    public Address(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return port < 0 ? ip : ip + ":" + port;
    }
}
