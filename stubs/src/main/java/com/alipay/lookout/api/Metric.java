/* Stand-in for the metrics library's metric: an id and its statistics as of now. */
package com.alipay.lookout.api;

import java.util.Map;

public interface Metric {

    Id id();

    Map<Statistic, Object> measure();
}
