/* Stand-in for the metrics library's registry: holds metrics by their id. */
package com.alipay.lookout.api;

public interface Registry extends Iterable<Metric> {

    /**
     * Adds the metric unless one with the same id is held already.
     */
    void register(Metric metric);
}
