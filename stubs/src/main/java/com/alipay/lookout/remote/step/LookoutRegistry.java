/*
 * Stand-in for the metrics library's reporting registry: every step interval it measures its
 * metrics and hands them, through the filters, to each enabled observer.
 */
package com.alipay.lookout.remote.step;

import com.alipay.lookout.api.Clock;
import com.alipay.lookout.api.Metric;
import com.alipay.lookout.api.PRIORITY;
import com.alipay.lookout.common.log.LookoutLoggerFactory;
import com.alipay.lookout.core.DefaultRegistry;
import com.alipay.lookout.core.config.LookoutConfig;
import com.alipay.lookout.remote.model.LookoutMeasurement;
import com.alipay.lookout.remote.report.MetricObserverMeasurementsFilter;
import com.alipay.lookout.report.MetricObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

public class LookoutRegistry extends DefaultRegistry {

    private static final Logger                          logger     = LookoutLoggerFactory
                                                                        .getLogger(LookoutRegistry.class);

    private final Clock                                  clock;
    private final Map<String, String>                    commonTags = new ConcurrentHashMap<String, String>();
    private final List<MetricObserver>                   observers  = new CopyOnWriteArrayList<MetricObserver>();
    private final List<MetricObserverMeasurementsFilter> filters    = new CopyOnWriteArrayList<MetricObserverMeasurementsFilter>();
    private final Timer                                  timer      = new Timer("lookout-poller", true);

    public LookoutRegistry(Clock clock, MetricObserver observer, LookoutConfig config) {
        super(config);
        this.clock = clock;
        observers.add(observer);
        // Every metric is reported at the NORMAL priority's step interval here, whatever its
        // priority, whereas the library keeps a separate step interval for each priority.
        long step = config.getStepInterval(PRIORITY.NORMAL);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                report();
            }
        }, step, step);
    }

    public void setCommonTag(String name, String value) {
        commonTags.put(name, value);
    }

    public void addMetricObserver(MetricObserver observer) {
        observers.add(observer);
    }

    public void addMetricObserverMeasurementsFilter(MetricObserverMeasurementsFilter filter) {
        filters.add(filter);
    }

    /**
     * Holds at most lookout.max.metrics.number metrics; one more is not held.
     */
    @Override
    public void register(Metric metric) {
        if (metrics.size() >= config.getInt("lookout.max.metrics.number", 3000)) {
            logger.warn("metrics number is over the limit, {} is not reported", metric.id());
            return;
        }
        super.register(metric);
    }

    public void destroy() {
        timer.cancel();
    }

    /**
     * Read at each step, so a switch turned off later stops the reports.
     */
    private void report() {
        if (!config.getBoolean("lookout.autopoll.enable", true)) {
            return;
        }
        List<LookoutMeasurement> measurements = new ArrayList<LookoutMeasurement>();
        for (Metric metric : this) {
            measurements.add(new LookoutMeasurement(clock.wallTime(), metric, commonTags));
        }
        for (MetricObserver observer : observers) {
            try {
                if (observer.isEnable()) {
                    List<LookoutMeasurement> target = measurements;
                    for (MetricObserverMeasurementsFilter filter : filters) {
                        target = filter.filter(target, observer);
                    }
                    observer.update(target, commonTags);
                }
            } catch (Throwable e) {
                logger.error("metric observer " + observer + " failed", e);
            }
        }
    }
}
