/* Stand-in for the host runtime's event listener: the host calls those that support an event, by order. */
package com.alipay.sofa.runtime.spi.event;

public interface SofaRuntimeEventListener {

    int getOrder();

    boolean support(SofaRuntimeEvent event);

    void handleEvent(SofaRuntimeEvent event);
}
