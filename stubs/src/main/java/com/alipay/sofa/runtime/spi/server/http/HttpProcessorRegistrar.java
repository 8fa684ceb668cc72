/* Stand-in for the host runtime's registration of an HTTP processor under a path such as "/jvm/*". */
package com.alipay.sofa.runtime.spi.server.http;

import com.alipay.remoting.http.HttpProcessor;

public interface HttpProcessorRegistrar {

    String getPath();

    HttpProcessor getProcessor();
}
