/* Stand-in for the host runtime's event. */
package com.alipay.sofa.runtime.spi.event;

public class SofaRuntimeEvent {

    public enum Type {
        RUNTIME_CREATED
    }

    private final Type eventType;

    public SofaRuntimeEvent(Type eventType) {
        this.eventType = eventType;
    }

    public Type getEventType() {
        return eventType;
    }
}
