/* Stand-in for the metrics library's observer that POSTs measurements to the agent server. */
package com.alipay.lookout.remote.report;

import com.alibaba.fastjson.JSON;
import com.alipay.lookout.common.log.LookoutLoggerFactory;
import com.alipay.lookout.core.config.LookoutConfig;
import com.alipay.lookout.remote.model.LookoutMeasurement;
import com.alipay.lookout.report.MetricObserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class HttpObserver implements MetricObserver<LookoutMeasurement> {

    private static final Logger  logger             = LookoutLoggerFactory.getLogger(HttpObserver.class);

    private static final int     DEFAULT_AGENT_PORT = 7200;

    private final LookoutConfig  lookoutConfig;
    private final AddressService addressService;

    public HttpObserver(LookoutConfig lookoutConfig, AddressService addressService) {
        this.lookoutConfig = lookoutConfig;
        this.addressService = addressService;
        addressService.setAgentServerVip(lookoutConfig.getString("lookout.agent.host.address"));
    }

    @Override
    public boolean isEnable() {
        return addressService.isAgentServerExisted();
    }

    /**
     * Sends lookout.report.batch.size measurements a request; a failed send clears the address
     * cache and drops the rest of this step.
     */
    @Override
    public void update(List<LookoutMeasurement> measures, Map<String, String> metadata) {
        int batchSize = lookoutConfig.getInt("lookout.report.batch.size",
            LookoutConfig.DEFAULT_REPORT_BATCH_SIZE);
        for (int from = 0; from < measures.size(); from += batchSize) {
            Address address = addressService.getAgentServerHost();
            if (address == null) {
                return;
            }
            int port = address.getPort() > 0 ? address.getPort() : lookoutConfig.getInt(
                "lookout.agent.server.port", DEFAULT_AGENT_PORT);
            try {
                send("http://" + address.getIp() + ":" + port + "/datas",
                    JSON.toJSONString(measures.subList(from,
                        Math.min(from + batchSize, measures.size()))));
            } catch (IOException e) {
                logger.warn("report to agent {} failed: {}", address, e.getMessage());
                addressService.clearAddressCache();
                return;
            }
        }
    }

    private static void send(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(3000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("agent answered " + connection.getResponseCode());
            }
        } finally {
            connection.disconnect();
        }
    }
}
