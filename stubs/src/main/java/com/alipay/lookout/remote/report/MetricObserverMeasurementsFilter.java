/* Stand-in for the metrics library's filter of what one observer is given. */
package com.alipay.lookout.remote.report;

import com.alipay.lookout.report.MetricObserver;

import java.util.List;

public interface MetricObserverMeasurementsFilter<T> {

    List<T> filter(List<T> measurements, MetricObserver metricObserver);
}
