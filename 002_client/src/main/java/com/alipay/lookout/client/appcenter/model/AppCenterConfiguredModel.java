/*
 * Holds the result of one AppCenter config pull: the agent hosts to report to and two switches
 * that turn report features off. The pull task feeds the host list to AppCenterAddressService,
 * sets lookout.autopoll.info.ignore from infoLookoutReportClosed, and sets lookout.autopoll.enable
 * to the negation of metricsLookoutReportClosed.
 */
package com.alipay.lookout.client.appcenter.model;

import java.util.List;

/**
 * App center model class
 */
public class AppCenterConfiguredModel {

    /**
     * If the feature of lookout report is closed
     */
    private boolean      infoLookoutReportClosed    = false;

    /**
     * If the feature of lookout metrics report is closed
     */
    private boolean      metricsLookoutReportClosed = false;

    /**
     * TR address list of lookout agent ip
     */
    private List<String> lookoutAgentHostList;

    /**
     * May be null when never set; setAgentServerVipList treats null as an empty host list.
     */
    public List<String> getLookoutAgentHostList() {
        return lookoutAgentHostList;
    }

    public void setLookoutAgentHostList(List<String> lookoutAgentHostList) {
        this.lookoutAgentHostList = lookoutAgentHostList;
    }

    public boolean isInfoLookoutReportClosed() {
        return infoLookoutReportClosed;
    }

    public void setInfoLookoutReportClosed(boolean infoLookoutReportClosed) {
        this.infoLookoutReportClosed = infoLookoutReportClosed;
    }

    public boolean isMetricsLookoutReportClosed() {
        return metricsLookoutReportClosed;
    }

    public void setMetricsLookoutReportClosed(boolean metricsLookoutReportClosed) {
        this.metricsLookoutReportClosed = metricsLookoutReportClosed;
    }

    @Override
    public String toString() {
        return "AppCenterConfiguredModel{" + "lookoutAgentHostList=" + this.lookoutAgentHostList
               + ", infoLookoutReportClosed=" + this.infoLookoutReportClosed
               + ", metricsLookoutReportClosed=" + this.metricsLookoutReportClosed + '}';
    }
}
