/* Stand-in for the metrics library's registry of the JVM's own metrics. */
package com.alipay.lookout.api;

public interface MetricRegistry {

    void registerExtendedMetrics();
}
