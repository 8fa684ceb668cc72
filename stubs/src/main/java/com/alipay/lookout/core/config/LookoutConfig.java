/* Stand-in for the metrics library's config: thread-safe properties by key. */
package com.alipay.lookout.core.config;

import com.alipay.lookout.api.PRIORITY;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class LookoutConfig implements MetricConfig {

    public static final int                 DEFAULT_REPORT_BATCH_SIZE  = 1000;

    private static final long               DEFAULT_STEP_INTERVAL      = 60000;

    private final ConcurrentMap<String, Object> properties = new ConcurrentHashMap<String, Object>();

    /**
     * A null value removes the key.
     */
    public void setProperty(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = properties.get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    /**
     * Reads Boolean values and their strings alike.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public int getInt(String key, int defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public void setStepInterval(PRIORITY priority, long millis) {
        setProperty("lookout.step.interval." + priority, millis);
    }

    public long getStepInterval(PRIORITY priority) {
        return Long.parseLong(getString("lookout.step.interval." + priority,
            String.valueOf(DEFAULT_STEP_INTERVAL)));
    }
}
