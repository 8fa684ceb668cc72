/*
 * Returns the operating system's name, architecture, version, processor count and load average as
 * one JSON object, read from the platform MXBean on each call; the path is not read.
 */
package com.alipay.lookout.server.processor;

import com.alibaba.fastjson.JSON;
import com.alipay.remoting.http.HttpProcessor;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers the operating system's name, arch, version, processors and load average.
 */
public class OSProcessor implements HttpProcessor {

    @Override
    public String process(String path) {
        OperatingSystemMXBean system = ManagementFactory.getOperatingSystemMXBean();
        Map<String, Object> os = new LinkedHashMap<String, Object>();
        os.put("name", system.getName());
        os.put("arch", system.getArch());
        os.put("version", system.getVersion());
        os.put("availableProcessors", system.getAvailableProcessors());
        // The MXBean gives a negative value where the platform has no load average, and that value
        // is passed through as is.
        os.put("systemLoadAverage", system.getSystemLoadAverage());
        return JSON.toJSONString(os);
    }
}
