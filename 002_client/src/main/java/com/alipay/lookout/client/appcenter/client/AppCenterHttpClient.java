/*
 * Sends plain HTTP GET requests for the AppCenter code through one shared instance. Both public
 * methods open their connection through open, which sets the same connect and read timeouts, and
 * both disconnect in a finally block whatever happens. executeGet logs a non-200 status or an I/O
 * failure and returns null in its place. isConnectionSuccess only checks that some status line
 * comes back.
 */
package com.alipay.lookout.client.appcenter.client;

import com.alipay.lookout.common.log.LookoutLoggerFactory;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;

/**
 * Http client of AppCenter
 */
public class AppCenterHttpClient {

    private final static Logger              logger          = LookoutLoggerFactory
                                                                 .getLogger(AppCenterHttpClient.class);

    /**
     * Used for both the connect and the read timeout, so a silent server costs up to about 3 s in
     * each phase.
     */
    private final static int                 TIMEOUT_MILLIS  = 3000;

    /**
     * Built eagerly; the class keeps no per-request state, so one instance serves every caller.
     */
    private final static AppCenterHttpClient INSTANCE        = new AppCenterHttpClient();

    private AppCenterHttpClient() {
    }

    public static AppCenterHttpClient getAppCenterHttpClientSingleton() {
        return INSTANCE;
    }

    /**
     * Returns the body of the answer, or null when the request fails or answers other than 200.
     */
    public String executeGet(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            // getResponseCode sends the request and waits for the status; a timeout or refused
            // connection comes out as an IOException, handled below.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logger.error("AppCenter answered " + connection.getResponseCode() + " to " + url);
                return null;
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            Reader reader = new InputStreamReader(connection.getInputStream(), Charsets.UTF_8);
            try {
                return CharStreams.toString(reader);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            logger.error("Request to AppCenter " + url + " failed!", e);
            return null;
        } finally {
            // connection is still null when the URL cannot be parsed or openConnection throws,
            // hence the check.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * True when the url answers at all, whatever its status.
     */
    public boolean isConnectionSuccess(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            // The status value is thrown away: a 404 or 500 still counts as a connection, and only
            // an IOException gives false.
            connection.getResponseCode();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * openConnection does not connect yet, so the timeouts set here are in force for the connect
     * that getResponseCode triggers.
     */
    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }
}
