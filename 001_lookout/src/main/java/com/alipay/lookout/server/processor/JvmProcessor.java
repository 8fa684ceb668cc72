/*
 * Builds a snapshot of the running JVM from the platform MXBeans and returns it as one JSON
 * object, without reading the path argument. Runtime name, vendor, version, start time and uptime
 * come first, then heap and non-heap usage and three thread counts. Last comes a nested object
 * keyed by collector name, with each collector's collection count and total collection time.
 */
package com.alipay.lookout.server.processor;

import com.alibaba.fastjson.JSON;
import com.alipay.remoting.http.HttpProcessor;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers the JVM's runtime, memory, threads and garbage collectors.
 */
public class JvmProcessor implements HttpProcessor {

    @Override
    public String process(String path) {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // LinkedHashMap keeps insertion order, so the JSON fields come out in the order they are
        // put here.
        Map<String, Object> jvm = new LinkedHashMap<String, Object>();
        jvm.put("name", runtime.getVmName());
        jvm.put("vendor", runtime.getVmVendor());
        jvm.put("version", runtime.getVmVersion());
        jvm.put("startTime", runtime.getStartTime());
        jvm.put("uptime", runtime.getUptime());
        // fastjson serializes each MemoryUsage through its getters, so the nested object holds
        // init, used, committed and max.
        jvm.put("heap", memory.getHeapMemoryUsage());
        jvm.put("nonHeap", memory.getNonHeapMemoryUsage());
        jvm.put("threads", threads.getThreadCount());
        jvm.put("peakThreads", threads.getPeakThreadCount());
        jvm.put("daemonThreads", threads.getDaemonThreadCount());
        Map<String, Object> gc = new LinkedHashMap<String, Object>();
        // A collector that cannot report its count or time gives -1 under the MXBean contract, and
        // that -1 is passed through unchanged.
        for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
            Map<String, Object> counts = new LinkedHashMap<String, Object>();
            counts.put("count", collector.getCollectionCount());
            counts.put("time", collector.getCollectionTime());
            // Collector names are the keys, so two collectors with the same name would leave only
            // the later one.
            gc.put(collector.getName(), counts);
        }
        jvm.put("gc", gc);
        return JSON.toJSONString(jvm);
    }
}
