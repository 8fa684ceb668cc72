/*
 * Creates threads for the AppCenter pull scheduler, naming them from a prefix plus a process-wide
 * factory counter and attaching an uncaught exception handler when one is given.
 */
package com.alipay.lookout.client.appcenter.factory;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory class
 */
public class AppCenterThreadFactory implements ThreadFactory {

    private final static AtomicInteger        poolNumber             = new AtomicInteger(1);

    private final String                      namePrefix;

    private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    public AppCenterThreadFactory(String prefix, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        // The counter is static, so each factory built takes the next number: with prefix "x" the
        // first factory names threads "x-1-thread" and the second "x-2-thread".
        this.namePrefix = prefix + "-" + poolNumber.getAndIncrement() + "-thread";
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, namePrefix);
        if (uncaughtExceptionHandler != null) {
            thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        }
        return thread;
    }
}
