/*
 * Exposes one LookoutConfig, created once when the class loads, as the MetricConfig shared by
 * every caller.
 */
package com.alipay.lookout.support.api;

import com.alipay.lookout.core.config.LookoutConfig;
import com.alipay.lookout.core.config.MetricConfig;

public final class LookoutHelper {

    private static final MetricConfig conf;

    static{
        conf = new LookoutConfig();
    }

    /**
     * Private so the helper is used only through its static method.
     */
    private LookoutHelper(){}

    public static MetricConfig getMetricConfig(){
        return conf;
    }
}
