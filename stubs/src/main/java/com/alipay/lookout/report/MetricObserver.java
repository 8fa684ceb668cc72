/* Stand-in for the metrics library's observer, to which a registry hands its measurements. */
package com.alipay.lookout.report;

import java.util.List;
import java.util.Map;

public interface MetricObserver<T> {

    void update(List<T> measures, Map<String, String> metadata);

    boolean isEnable();
}
