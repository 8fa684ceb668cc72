/* Stand-in for the host runtime's context of one app. */
package com.alipay.sofa.runtime.spi.component;

import com.alipay.sofa.runtime.api.component.AppConfiguration;

public class SofaRuntimeContext {

    private final AppConfiguration appConfiguration;

    public SofaRuntimeContext(AppConfiguration appConfiguration) {
        this.appConfiguration = appConfiguration;
    }

    public AppConfiguration getAppConfiguration() {
        return appConfiguration;
    }
}
