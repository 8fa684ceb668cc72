/* Stand-in for the metrics library's composite registry: a metric added to it is in every child. */
package com.alipay.lookout.api.composite;

import com.alipay.lookout.api.Clock;
import com.alipay.lookout.api.Id;
import com.alipay.lookout.api.Metric;
import com.alipay.lookout.api.MetricRegistry;
import com.alipay.lookout.api.Registry;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CompositeRegistry implements Registry, MetricRegistry {

    private final List<Registry> registries = new CopyOnWriteArrayList<Registry>();

    /**
     * The children keep the time; the clock is not needed here.
     */
    public CompositeRegistry(Clock clock) {
    }

    public void add(Registry registry) {
        registries.add(registry);
    }

    @Override
    public void register(Metric metric) {
        for (Registry registry : registries) {
            registry.register(metric);
        }
    }

    @Override
    public Iterator<Metric> iterator() {
        Map<Id, Metric> metrics = new LinkedHashMap<Id, Metric>();
        for (Registry registry : registries) {
            for (Metric metric : registry) {
                if (!metrics.containsKey(metric.id())) {
                    metrics.put(metric.id(), metric);
                }
            }
        }
        return metrics.values().iterator();
    }

    @Override
    public void registerExtendedMetrics() {
        for (Registry registry : registries) {
            if (registry instanceof MetricRegistry) {
                ((MetricRegistry) registry).registerExtendedMetrics();
            }
        }
    }
}
