/*
 * Stand-in for the two servers the plug-in talks to, which can't be had here, on one port:
 * - the agent server: each POST is a report, and each measurement in it is printed as one line
 *   "agent: <name> <tags> <values>";
 * - AppCenter: GET <path>?appName=<app> (path /openapi/v1/lookout/config unless given) answers the
 *   app's entries of a properties file ("<app>.lookoutAgentHost", "<app>.infoLookoutReportClosed",
 *   "<app>.metricsLookoutReportClosed"), or {"success":false} for an app with none. Any other
 *   path answers "ok".
 * Usage: AgentAndAppCenterServer <port> <appcenter properties file> [path]
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.Scanner;

public class AgentAndAppCenterServer {

    public static void main(String[] args) throws IOException {
        Properties entries = new Properties();
        InputStream in = new FileInputStream(args[1]);
        try {
            entries.load(in);
        } finally {
            in.close();
        }
        HttpServer server = start(Integer.parseInt(args[0]), entries,
            args.length > 2 ? args[2] : "/openapi/v1/lookout/config");
        System.out.println("agent and AppCenter stand-in on port " + server.getAddress().getPort());
    }

    public static HttpServer start(int port, final Properties entries, final String path)
                                                                                        throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer = "ok";
                if ("POST".equals(exchange.getRequestMethod())) {
                    String report = new Scanner(exchange.getRequestBody(), "UTF-8")
                        .useDelimiter("\\A").next();
                    for (Object measurement : JSON.parseArray(report)) {
                        JSONObject m = (JSONObject) measurement;
                        System.out.println("agent: " + m.get("name") + " " + m.get("tags") + " "
                                           + m.get("values"));
                    }
                } else if (exchange.getRequestURI().getPath().equals(path)) {
                    answer = appCenterAnswer(entries, exchange.getRequestURI().getRawQuery());
                }
                byte[] body = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static String appCenterAnswer(Properties entries, String query) throws IOException {
        String app = "";
        for (String parameter : String.valueOf(query).split("&")) {
            if (parameter.startsWith("appName=")) {
                app = URLDecoder.decode(parameter.substring("appName=".length()), "UTF-8");
            }
        }
        String host = entries.getProperty(app + ".lookoutAgentHost");
        String info = entries.getProperty(app + ".infoLookoutReportClosed");
        String metrics = entries.getProperty(app + ".metricsLookoutReportClosed");
        if (host == null && info == null && metrics == null) {
            return "{\"success\":false}";
        }
        JSONObject data = new JSONObject();
        data.put("lookoutAgentHost", host);
        data.put("infoLookoutReportClosed", Boolean.valueOf(info));
        data.put("metricsLookoutReportClosed", Boolean.valueOf(metrics));
        JSONObject answer = new JSONObject();
        answer.put("success", true);
        answer.put("data", data);
        return answer.toJSONString();
    }
}
