/* Stand-in for the metrics library's measurement: one metric's tags and values at one time. */
package com.alipay.lookout.remote.model;

import com.alipay.lookout.api.Id;
import com.alipay.lookout.api.Metric;
import com.alipay.lookout.api.Statistic;

import java.util.HashMap;
import java.util.Map;

public class LookoutMeasurement {

    private final long                time;
    private final Id                  id;
    private final Map<String, String> tags;
    private final Map<String, Object> values = new HashMap<String, Object>();

    /**
     * Tags are the common tags and the id's own; values are keyed "name.statistic".
     */
    public LookoutMeasurement(long time, Metric metric, Map<String, String> commonTags) {
        this.time = time;
        this.id = metric.id();
        this.tags = new HashMap<String, String>(commonTags);
        this.tags.putAll(id.tags());
        for (Map.Entry<Statistic, Object> value : metric.measure().entrySet()) {
            values.put(id.name() + "." + value.getKey().name(), value.getValue());
        }
    }

    public Id metricId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getName() {
        return id.name();
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
