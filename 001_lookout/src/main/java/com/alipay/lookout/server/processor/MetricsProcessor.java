/*
 * Serializes every metric now held in the registry into a JSON array, one measurement per metric.
 * The path is not read. The registry is iterated afresh on each call, so metrics registered later
 * show up in later answers.
 */
package com.alipay.lookout.server.processor;

import com.alibaba.fastjson.JSON;
import com.alipay.lookout.api.Clock;
import com.alipay.lookout.api.Metric;
import com.alipay.lookout.api.Registry;
import com.alipay.lookout.remote.model.LookoutMeasurement;
import com.alipay.remoting.http.HttpProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers the metrics of the registry as measured now: name, tags and values of each.
 */
public class MetricsProcessor implements HttpProcessor {

    private final Registry registry;

    public MetricsProcessor(Registry registry) {
        this.registry = registry;
    }

    @Override
    public String process(String path) {
        List<LookoutMeasurement> measurements = new ArrayList<LookoutMeasurement>();
        for (Metric metric : registry) {
            // The clock is read once per metric, so the timestamps in one answer can differ by the
            // time spent measuring.
            measurements.add(new LookoutMeasurement(Clock.SYSTEM.wallTime(), metric, Collections
                .<String, String> emptyMap()));
        }
        return JSON.toJSONString(measurements);
    }
}
