/* Stand-in for the AntVIP client's server of a product. */
package com.antcloud.antvip.client;

public class RealServer {

    private final String ip;
    private final int    healthCheckPort;

    public RealServer(String ip, int healthCheckPort) {
        this.ip = ip;
        this.healthCheckPort = healthCheckPort;
    }

    public String getIp() {
        return ip;
    }

    public int getHealthCheckPort() {
        return healthCheckPort;
    }
}
