/* Stand-in for the metrics library's entry point: the registry an app records into. */
package com.alipay.lookout.api;

public final class Lookout {

    private static volatile Registry registry;

    private Lookout() {
    }

    public static Registry registry() {
        return registry;
    }

    public static void setRegistry(Registry registry) {
        Lookout.registry = registry;
    }
}
