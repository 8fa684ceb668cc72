/*
 * Plays the host runtime's part for the lookout plug-in, inside an embedded Felix framework. The
 * constructor first starts Felix with a temporary storage directory and starts LookoutActivator on
 * the system bundle's context. It then serves each HttpProcessorRegistrar registered from that
 * point on, through a JDK HttpServer on 127.0.0.1. Next it installs the app's SofaFramework and
 * gives a RUNTIME_CREATED event to the registered listeners in getOrder order. Last it prints the
 * plug-in's manifest fragment. stop undoes the activator, the server and the framework, in that
 * order.
 */
package com.alipay.lookout.example;

import com.alipay.lookout.sofa.LookoutActivator;
import com.alipay.remoting.http.HttpProcessor;
import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.spi.SofaFramework;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.archetype.ManifestFragmentService;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.alipay.sofa.runtime.spi.server.http.HttpProcessorRegistrar;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * Does the host runtime's part: starts the plug-in in an OSGi framework, serves its HTTP
 * processors, creates the runtime of one app and publishes RUNTIME_CREATED.
 * Usage: LookoutExample &lt;http port&gt; &lt;app name&gt; &lt;settings file&gt;
 */
public class LookoutExample {

    private final Framework        framework;
    private final BundleContext    context;
    private final LookoutActivator activator = new LookoutActivator();
    private final HttpServer       server;

    public LookoutExample(int port, String appName, Properties settings) throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        // Felix needs a storage directory; a fresh temporary one keeps each run apart from the
        // others.
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        framework = new Felix(config);
        framework.start();
        context = framework.getBundleContext();
        // The activator is started by hand on the system bundle's context rather than installed as
        // a bundle, so its services are registered through that context.
        activator.start(context);

        // Port 0 picks a free port, which getPort reads back; a backlog of 0 means the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The registrars come on the plug-in's own thread, each served as it is registered.
        context.addServiceListener(new ServiceListener() {
            @Override
            public void serviceChanged(ServiceEvent event) {
                // Only registrations are acted on; a registrar that is later unregistered keeps
                // its context until the server stops.
                if (event.getType() == ServiceEvent.REGISTERED) {
                    HttpProcessorRegistrar registrar = (HttpProcessorRegistrar) context
                        .getService(event.getServiceReference());
                    server.createContext(StringUtils.removeEnd(registrar.getPath(), "/*"),
                        handler(registrar.getProcessor()));
                }
            }
        }, "(" + Constants.OBJECTCLASS + "=" + HttpProcessorRegistrar.class.getName() + ")");
        // HttpServer accepts new contexts while running, so registrars that arrive after this
        // point are still served.
        server.start();

        // Set before the event is sent, so it is in place while the listeners handle it; the
        // holder is static, so a second instance in the same JVM replaces it.
        SofaFrameworkHolder.sofaFramework = new SofaFramework(appName, new SofaRuntimeContext(
            new AppConfiguration(settings)));
        List<SofaRuntimeEventListener> listeners = new ArrayList<SofaRuntimeEventListener>();
        // A snapshot of the listeners registered so far, so a listener registered later gets no
        // event; with none registered, the collection is empty and nothing is sent.
        for (ServiceReference<SofaRuntimeEventListener> reference : context.getServiceReferences(
            SofaRuntimeEventListener.class, null)) {
            listeners.add(context.getService(reference));
        }
        // Lower getOrder values run first; Collections.sort is stable, so listeners with equal
        // orders keep the order of their references.
        Collections.sort(listeners, new Comparator<SofaRuntimeEventListener>() {
            @Override
            public int compare(SofaRuntimeEventListener one, SofaRuntimeEventListener other) {
                return Integer.compare(one.getOrder(), other.getOrder());
            }
        });
        SofaRuntimeEvent event = new SofaRuntimeEvent(SofaRuntimeEvent.Type.RUNTIME_CREATED);
        for (SofaRuntimeEventListener listener : listeners) {
            // Each listener decides through support whether it handles this event.
            if (listener.support(event)) {
                listener.handleEvent(event);
            }
        }

        // A ManifestFragmentService must already be registered at this point; its fragment is
        // written to standard output.
        context.getService(context.getServiceReference(ManifestFragmentService.class))
            .getManifestFragment().write(System.out);
    }

    public BundleContext getContext() {
        return context;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The activator stops first, so the plug-in's teardown runs while the server and the framework
     * are still up.
     */
    public void stop() throws Exception {
        activator.stop(context);
        server.stop(0);
        framework.stop();
    }

    /**
     * Wraps a processor for HttpServer. A RuntimeException becomes status 500, with the
     * exception's toString as the body. Every answer, error or not, is labelled application/json.
     */
    private static HttpHandler handler(final HttpProcessor processor) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                String answer;
                try {
                    // The processor gets the full request path, context prefix included, for
                    // example /log/ANTEVENTCONTEXT-LOG.
                    answer = processor.process(exchange.getRequestURI().getPath());
                } catch (RuntimeException e) {
                    status = 500;
                    answer = String.valueOf(e);
                }
                byte[] body = answer.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                // The length is given in bytes, not characters, so non-ASCII answers are sized
                // correctly.
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        };
    }

    /**
     * Expects the port, the app name and the settings file path, in that order; with fewer
     * arguments, the array access throws.
     */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        InputStream in = new FileInputStream(args[2]);
        try {
            // Properties.load with a stream reads the file as ISO-8859-1.
            settings.load(in);
        } finally {
            in.close();
        }
        final LookoutExample example = new LookoutExample(Integer.parseInt(args[0]), args[1],
            settings);
        System.out.println("serving on http://127.0.0.1:" + example.getPort() + "/");
        // Stops the example when the JVM shuts down, for example on Ctrl-C.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    example.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // A thread joining itself never returns, so main stays blocked until the JVM is shut down.
        Thread.currentThread().join();
    }
}
