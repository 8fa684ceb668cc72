/* Stand-in for the host runtime's framework, here with one app. */
package com.alipay.sofa.runtime.spi;

import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

import java.util.Collections;
import java.util.Set;

public class SofaFramework {

    private final String             appName;
    private final SofaRuntimeContext runtimeContext;

    public SofaFramework(String appName, SofaRuntimeContext runtimeContext) {
        this.appName = appName;
        this.runtimeContext = runtimeContext;
    }

    public Set<String> getSofaFrameworkAppNames() {
        return Collections.singleton(appName);
    }

    public SofaRuntimeContext getSofaRuntimeContext(String name) {
        return appName.equals(name) ? runtimeContext : null;
    }
}
