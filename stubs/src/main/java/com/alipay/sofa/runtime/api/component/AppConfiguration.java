/* Stand-in for the host runtime's app configuration: the app's properties. */
package com.alipay.sofa.runtime.api.component;

import java.util.Properties;

public class AppConfiguration {

    private final Properties properties;

    public AppConfiguration(Properties properties) {
        this.properties = properties;
    }

    public String getPropertyValue(String key) {
        return properties.getProperty(key);
    }
}
