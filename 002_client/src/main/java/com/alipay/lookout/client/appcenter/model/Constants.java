package com.alipay.lookout.client.appcenter.model;

/**
 * Keys of constants can be set in config file
 */
public class Constants {

    /**
     * Sofa application type
     */
    public static final String APP_TYPE_KEY         = "app.type";

    public static final String APPCENTER_SOFA_TYPE  = "SOFA";
    public static final String APPCENTER_SOFA_BOOT_TYPE  = "SOFABoot";

    /**
     * Each key is this prefix plus a name, for example "com.alipay.sofa.appcenter.enable".
     */
    private static final String APPCENTER_PREFIX               = "com.alipay.sofa.appcenter.";

    /**
     * Only the value "false", in any case, turns pulling off; a missing key leaves it on.
     */
    public static final String  APPCENTER_ENABLE_KEY           = APPCENTER_PREFIX   + "enable";

    /**
     * The base locate of app center request url
     */
    public static final String  APPCENTER_BASEURL_KEY          = APPCENTER_PREFIX   + "baseUrl";

    /**
     * Minutes between two continuous pull of lookout agent client list
     */
    public static final String  APPCENTER_PERIOD_MINUTES_KEY   = APPCENTER_PREFIX   + "schedulerPeriodMinutes";

    /**
     * The path of openapi for app center when reported
     */
    public static final String  OPENAPI_LOOKOUT_CONFIG_PATH_KEY= APPCENTER_PREFIX   + "openapiLookoutConfigPath";

    /**
     * The online and offline URLs are tried only when the base URL key is blank, and online is
     * tried first.
     */
    public static final String  APPCENTER_OFFLINE_URL_KEY      = APPCENTER_PREFIX   + "offlineUrl";

    public static final String  APPCENTER_ONLINE_URL_KEY       = APPCENTER_PREFIX   + "onlineUrl";


    /**
     * This is used when the online URL key is absent. The offline default plays the same role for
     * the offline key.
     */
    public static final String  APPCENTER_ONLINE_VIP_HOST_DEFAULT = "http://appcenter-online.example";

    public static final String  APPCENTER_OFFLINE_VIP_HOST_DEFAULT = "http://appcenter-offline.example";

    public static final String  HTTP_PREFIX                      = "http://";

    /**
     * The path of openapi for app center when reported
     */
    public static final String  APP_CENTER_DEFAULT_PATH        = "/openapi/v1/lookout/config";

    /**
     * Pull period of client list
     */
    public static final int     APP_CENTER_DEFAULT_PULL_MINUTES = 5;

    /**
     * Name of list key about agent server vip
     */
    public static final String  LOOKOUT_AGENT_HOST_KEY         =   "lookoutAgentHost";

    /**
     * Name of key if the feature of lookout report is closed
     */
    public static final String  INFO_LOOKOUT_REPORT_CLOSED_KEY =  "infoLookoutReportClosed";

    /**
     * Name of key if the feature of lookout metrics report is closed
     */
    public static final String  METRICS_LOOKOUT_REPORT_CLOSED_KEY =   "metricsLookoutReportClosed";

}
