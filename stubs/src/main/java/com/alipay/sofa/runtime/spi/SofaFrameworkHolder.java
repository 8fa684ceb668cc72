/* Stand-in for the host runtime's holder of its framework, set by the host. */
package com.alipay.sofa.runtime.spi;

public final class SofaFrameworkHolder {

    public static volatile SofaFramework sofaFramework;

    private SofaFrameworkHolder() {
    }
}
