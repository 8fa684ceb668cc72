/* Stand-in for the metrics library's plain in-memory registry. */
package com.alipay.lookout.core;

import com.alipay.lookout.api.Id;
import com.alipay.lookout.api.Metric;
import com.alipay.lookout.api.MetricRegistry;
import com.alipay.lookout.api.Registry;
import com.alipay.lookout.api.Statistic;
import com.alipay.lookout.core.config.LookoutConfig;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DefaultRegistry implements Registry, MetricRegistry {

    protected final LookoutConfig       config;

    protected final ConcurrentMap<Id, Metric> metrics = new ConcurrentHashMap<Id, Metric>();

    public DefaultRegistry(LookoutConfig config) {
        this.config = config;
    }

    @Override
    public void register(Metric metric) {
        metrics.putIfAbsent(metric.id(), metric);
    }

    @Override
    public Iterator<Metric> iterator() {
        return metrics.values().iterator();
    }

    /**
     * Adds the JVM's thread count (live and peak).
     */
    @Override
    public void registerExtendedMetrics() {
        // Only a thread-count metric is added here, whereas the library's registry adds more JVM
        // metrics.
        register(new Metric() {
            private final Id id = new Id("jvm.threads", Collections.<String, String> emptyMap());

            @Override
            public Id id() {
                return id;
            }

            @Override
            public Map<Statistic, Object> measure() {
                Map<Statistic, Object> values = new EnumMap<Statistic, Object>(Statistic.class);
                values.put(Statistic.count, ManagementFactory.getThreadMXBean().getThreadCount());
                values.put(Statistic.max, ManagementFactory.getThreadMXBean().getPeakThreadCount());
                return values;
            }
        });
    }
}
