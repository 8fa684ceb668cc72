/*
 * Splits one batch of measurements by the event-context metric name, so that each observer sees
 * only its share. The event-context log observer gets just the measurements whose id name matches
 * ANTEVENTCONTEXT_METRICS_ID, ignoring case, and every other observer gets all the rest. The
 * caller passes the observer about to be updated, and a new list is built and returned each time.
 */
package com.alipay.lookout.remote.report;

import com.alipay.lookout.api.Id;
import com.alipay.lookout.remote.model.LookoutMeasurement;
import com.alipay.lookout.report.MetricObserver;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * For exclude {@link AntEventContextLogObserver} data when upload data to server
 * 
 */
public class AntEventContextLogMetricObserverMeasurementsFilter implements
                                                               MetricObserverMeasurementsFilter<LookoutMeasurement> {

    @Override
    public List<LookoutMeasurement> filter(List<LookoutMeasurement> measurements,
                                           MetricObserver metricObserver) {

        // Exact class comparison, not instanceof, so a subclass of the observer takes the else
        // branch and is handed the non-event-context measurements.
        if (metricObserver.getClass() == AntEventContextLogObserver.class) {
            // Capacity 5 is only a sizing hint; empty input gives an empty list.
            List<LookoutMeasurement> target = new ArrayList<LookoutMeasurement>(5);
            for (LookoutMeasurement measurement : measurements) {
                Id id = measurement.metricId();
                if (StringUtils.equalsIgnoreCase(id.name(),
                    AntEventContextLogObserver.ANTEVENTCONTEXT_METRICS_ID)) {
                    target.add(measurement);
                }
            }
            return target;
        } else {
            List<LookoutMeasurement> target = new ArrayList<LookoutMeasurement>(5);
            for (LookoutMeasurement measurement : measurements) {
                Id id = measurement.metricId();
                if (!StringUtils.equalsIgnoreCase(id.name(),
                    AntEventContextLogObserver.ANTEVENTCONTEXT_METRICS_ID)) {
                    target.add(measurement);
                }
            }
            return target;
        }
    }
}
