/* Stand-in for the metrics library's network helper. */
package com.alipay.lookout.common.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * This host's address, or the loopback address when the host name does not resolve.
     */
    public static InetAddress getLocalAddress() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }
}
