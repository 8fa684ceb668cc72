/* Stand-in for the metrics library's statistics, the names a measurement's values carry. */
package com.alipay.lookout.api;

public enum Statistic {
    count, rate, elapPerExec, totalTime, max
}
