/*
 * Reports the level a named logger is enabled at, as JSON with the name and the level. The name is
 * the last path segment. The level comes from probing TRACE first and then each coarser level,
 * keeping the first one that is enabled.
 */
package com.alipay.lookout.server.processor;

import com.alibaba.fastjson.JSON;
import com.alipay.lookout.common.log.LookoutLoggerFactory;
import com.alipay.remoting.http.HttpProcessor;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Answers /log/&lt;name&gt; with the level that logger has, the most detailed one it logs.
 */
public class LogProcessor implements HttpProcessor {

    @Override
    public String process(String path) {
        // Everything after the last slash is the name, so /log/ANTEVENTCONTEXT-LOG gives
        // ANTEVENTCONTEXT-LOG. A path ending in a slash gives an empty name. With no slash,
        // lastIndexOf returns -1 and the whole path is used.
        String name = path.substring(path.lastIndexOf('/') + 1);
        Logger logger = LookoutLoggerFactory.getLogger(name);
        // The level stays OFF only when even ERROR is disabled.
        String level = "OFF";
        if (logger.isTraceEnabled()) {
            level = "TRACE";
        } else if (logger.isDebugEnabled()) {
            level = "DEBUG";
        } else if (logger.isInfoEnabled()) {
            level = "INFO";
        } else if (logger.isWarnEnabled()) {
            level = "WARN";
        } else if (logger.isErrorEnabled()) {
            level = "ERROR";
        }
        Map<String, Object> log = new LinkedHashMap<String, Object>();
        log.put("name", name);
        log.put("level", level);
        return JSON.toJSONString(log);
    }
}
