/* Stand-in for the metrics library's clock (the library is not served here). */
package com.alipay.lookout.api;

public interface Clock {

    Clock SYSTEM = new Clock() {
        @Override
        public long wallTime() {
            return System.currentTimeMillis();
        }
    };

    long wallTime();
}
