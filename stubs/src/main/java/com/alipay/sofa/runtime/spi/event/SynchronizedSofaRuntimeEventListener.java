/* Stand-in for the host runtime's listener that is called on the publishing thread. */
package com.alipay.sofa.runtime.spi.event;

public interface SynchronizedSofaRuntimeEventListener extends SofaRuntimeEventListener {
}
