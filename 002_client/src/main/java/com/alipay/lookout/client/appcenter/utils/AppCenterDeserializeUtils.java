/*
 * Turns a JSON reply string into an AppCenterConfiguredModel, or null when there is nothing
 * usable. Blank input, an empty JSON object, or a "success" value other than "true" (any case)
 * gives null. Otherwise the "data" object supplies a comma-separated agent host list and two
 * Boolean report switches.
 */
package com.alipay.lookout.client.appcenter.utils;

import com.alibaba.fastjson.JSON;
import com.alipay.lookout.client.appcenter.model.AppCenterConfiguredModel;
import com.alipay.lookout.client.appcenter.model.Constants;
import com.alipay.lookout.common.log.LookoutLoggerFactory;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * 反序列化结果
 * 
 */
public class AppCenterDeserializeUtils {
    private static final Logger logger = LookoutLoggerFactory.getLogger(AppCenterDeserializeUtils.class);

    public static AppCenterConfiguredModel deserializeModel(String responseString) {
        if (StringUtils.isBlank(responseString)) {
            return null;
        }

        AppCenterConfiguredModel appCenterConfiguredModel = null;

        try {
            Map jsonMap = JSON.parseObject(responseString);
            if (jsonMap == null || jsonMap.size() == 0) {
                return null;
            }
            // A missing "success" key throws a NullPointerException here; it is caught below and
            // null is returned, because no model exists yet.
            String success = jsonMap.get("success").toString();

            if (!Boolean.TRUE.toString().equalsIgnoreCase(success)) {
                logger.error("Get from AppCenter failed.The data is " + jsonMap);
                return null;
            }

            Map dataMap = (Map) jsonMap.get("data");

            appCenterConfiguredModel = new AppCenterConfiguredModel();

            // agent host
            String hostList = (String) dataMap.get(Constants.LOOKOUT_AGENT_HOST_KEY);
            if (StringUtils.isNotBlank(hostList)) {
                // The split does not trim, so "a, b" yields "a" and " b".
                String[] hostArray = hostList.split(",");
                appCenterConfiguredModel.setLookoutAgentHostList(Arrays.asList(hostArray));
            }

            //info switch
            appCenterConfiguredModel
                .setInfoLookoutReportClosed((Boolean) dataMap
                    .get(Constants.INFO_LOOKOUT_REPORT_CLOSED_KEY));

            //metrics switch
            appCenterConfiguredModel
                .setMetricsLookoutReportClosed((Boolean) dataMap
                    .get(Constants.METRICS_LOOKOUT_REPORT_CLOSED_KEY));
        } catch (Exception exception) {
            // If the failure comes after the model was created, the model is returned partly
            // filled.
            logger.error("App Center deserialize error!", exception);
        }

        return appCenterConfiguredModel;

    }
}
