/*
 * Logs, at error level with the thread name and stack trace, any throwable that escapes a thread's
 * run method. The private constructor means the shared INSTANCE, which the AppCenter pull
 * scheduler hands to its thread factory, is the only object.
 */
package com.alipay.lookout.client.appcenter.exception;

import com.alipay.lookout.common.log.LookoutLoggerFactory;

import org.slf4j.Logger;

/**
 * Exceptions when thread execution
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final static Logger               logger                 = LookoutLoggerFactory
                                                                         .getLogger(UncaughtExceptionHandler.class);

    public final static UncaughtExceptionHandler INSTANCE                = new UncaughtExceptionHandler();

    private UncaughtExceptionHandler() {
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        logger.error("UncaughtException in Thread[" + thread.getName() + "]", throwable);
    }

}
