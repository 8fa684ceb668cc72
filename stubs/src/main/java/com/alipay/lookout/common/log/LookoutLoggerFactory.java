/* Stand-in for the metrics library's logger factory: hands on to slf4j. */
package com.alipay.lookout.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LookoutLoggerFactory {

    private LookoutLoggerFactory() {
    }

    public static Logger getLogger(Class<?> type) {
        return LoggerFactory.getLogger(type);
    }

    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }
}
