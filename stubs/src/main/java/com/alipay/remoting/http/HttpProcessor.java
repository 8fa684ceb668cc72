/* Stand-in for the host HTTP server's handler contract. */
package com.alipay.remoting.http;

public interface HttpProcessor {

    /**
     * Called once a request with the request's path; returns the JSON body to answer.
     */
    String process(String path);
}
