/* Stand-in for the metrics library's config type. */
package com.alipay.lookout.core.config;

public interface MetricConfig {
}
