/* Stand-in for the service-discovery library's registry, where a service's nodes are subscribed. */
package com.alipay.sofa.cluster.registry.adapter;

public interface RegistryService {

    void subscribe(String appName, Key key);

    class Key {
        private final String name;

        public Key(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
