package com.alipay.lookout.server;

import com.alipay.lookout.api.Registry;
import com.alipay.lookout.server.processor.JvmProcessor;
import com.alipay.lookout.server.processor.LogProcessor;
import com.alipay.lookout.server.processor.MetricsProcessor;
import com.alipay.lookout.server.processor.OSProcessor;
import com.alipay.remoting.http.HttpProcessor;
import com.alipay.sofa.runtime.spi.server.http.HttpProcessorRegistrar;

import org.osgi.framework.BundleContext;

/**
 * http processor register
 * 
 */
public class HttpProcessorRegister {

    private static final String   SUFFIX = "/*";
    private final BundleContext   bundleContext;

    public HttpProcessorRegister(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * register default processors
     * 
     * @param registry
     */
    public void registerProcessors(final Registry registry) {
        // Only this processor is backed by the registry passed in; the other three are built
        // without arguments.
        registerProcessor("/metrics" + SUFFIX, new MetricsProcessor(registry));
        registerProcessor("/jvm" + SUFFIX, new JvmProcessor());
        registerProcessor("/os" + SUFFIX, new OSProcessor());
        registerProcessor("/log" + SUFFIX, new LogProcessor());
    }

    /**
     * register processor
     * 
     * @param path
     * @param httpProcessor
     */
    public void registerProcessor(final String path, final HttpProcessor httpProcessor) {
        // The anonymous registrar captures the final path and processor and hands them back on
        // request; null registers the service without properties.
        bundleContext.registerService(HttpProcessorRegistrar.class, new HttpProcessorRegistrar() {

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public HttpProcessor getProcessor() {
                return httpProcessor;
            }
        }, null);
    }
}
