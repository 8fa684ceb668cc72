/*
 * Stand-in for the AntVIP client (its server is not here): a product's servers are read from the
 * system property "antvip.<product>", "ip:port" comma-separated.
 */
package com.antcloud.antvip.client;

import java.util.ArrayList;
import java.util.List;

public class AntVipCommonClient {

    private static final AntVipCommonClient INSTANCE = new AntVipCommonClient();

    /**
     * There is one datacenter here.
     */
    public static void setDatacenter(String datacenter) {
    }

    public static AntVipCommonClient getInstance() {
        return INSTANCE;
    }

    public List<RealServer> getRealServers(AntVipInstanceInfo instanceInfo) {
        List<RealServer> servers = new ArrayList<RealServer>();
        for (String address : System.getProperty("antvip." + instanceInfo.getProduct(), "")
            .split(",")) {
            String[] ipPort = address.trim().split(":");
            if (ipPort.length == 2) {
                servers.add(new RealServer(ipPort[0], Integer.parseInt(ipPort[1])));
            }
        }
        return servers;
    }

    /**
     * The listener is given the servers as they are now; nothing changes them later here.
     */
    public void addListener(AntVipInstanceInfo instanceInfo, AntVipListener listener) {
        listener.onChanged(getRealServers(instanceInfo));
    }
}
