/*
 * Writes each event-context measurement as one line to a dedicated logger: seven tag values, then
 * two and three statistic values, in three parenthesised groups split by carets. update skips any
 * measurement whose metric name differs, ignoring case, from ANTEVENTCONTEXT_METRICS_ID; the
 * companion filter normally sends only those to this observer. Tag and statistic lookups both fall
 * back to an empty string, so missing data shows as an empty slot instead of failing. isEnable
 * reads a config switch that defaults to true.
 */
package com.alipay.lookout.remote.report;

import com.alipay.lookout.api.Id;
import com.alipay.lookout.api.Statistic;
import com.alipay.lookout.common.log.LookoutLoggerFactory;
import com.alipay.lookout.core.config.LookoutConfig;
import com.alipay.lookout.remote.model.LookoutMeasurement;
import com.alipay.lookout.report.MetricObserver;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * ant的 拓展日志
 * 
 */
public class AntEventContextLogObserver implements MetricObserver<LookoutMeasurement> {

    public static final String  BRACES_LEFT      = "(";
    public static final String  BRACES_RIGHT     = ")";
    /**
     * Despite the name, this is the caret put between fields inside one group.
     */
    public static final String  COMMA            = "^";

    /**
     * Named logger, so where these lines end up is set by logging configuration, not here.
     */
    private Logger              logger           = LookoutLoggerFactory
                                                     .getLogger("ANTEVENTCONTEXT-LOG");

    private LookoutConfig       lookoutConfig;

    private static final String CNL_PD_CODE      = "cnlPdCode";
    private static final String CNL_EVENT_CODE   = "cnlEventCode";
    private static final String EVENT_PD_CODE    = "eventPdCode";
    private static final String EVENT_CODE       = "eventCode";
    private static final String PHASE_CODE       = "phaseCode";
    private static final String STATUS           = "status";
    private static final String APP_NAME         = "appName";

    /**
     * Package-private so the measurements filter in the same package can match on it.
     */
    static final String         ANTEVENTCONTEXT_METRICS_ID = "ant_event_context_metrics";

    public AntEventContextLogObserver(LookoutConfig lookoutConfig) {
        this.lookoutConfig = lookoutConfig;
    }

    /**
     * Each of these five helpers only binds one Statistic to getStatisticValue.
     */
    private static String getCount(Id id, LookoutMeasurement measurement) {
        return getStatisticValue(id, measurement, Statistic.count);
    }

    private static String getRate(Id id, LookoutMeasurement measurement) {
        return getStatisticValue(id, measurement, Statistic.rate);
    }

    private static String getElapPerExecTime(Id id, LookoutMeasurement measurement) {
        return getStatisticValue(id, measurement, Statistic.elapPerExec);
    }

    private static String getTotalTime(Id id, LookoutMeasurement measurement) {
        return getStatisticValue(id, measurement, Statistic.totalTime);
    }

    private static String getMaxTime(Id id, LookoutMeasurement measurement) {
        return getStatisticValue(id, measurement, Statistic.max);
    }

    /**
     * @see #getCount(Id, LookoutMeasurement)
     * @see #getRate(Id, LookoutMeasurement)
     * @see #getElapPerExecTime(Id, LookoutMeasurement)
     * @see #getTotalTime(Id, LookoutMeasurement)
     * @see #getMaxTime(Id, LookoutMeasurement)
     */
    public static String getStatisticValue(Id id, LookoutMeasurement measurement,
                                           Statistic statistic) {
        // Every miss (no statistic, no values, no entry for the key) yields an empty string, which
        // prints as an empty field between carets.
        if (null == statistic) {
            return StringUtils.EMPTY;
        }
        if (measurement.getValues().isEmpty()) {
            return StringUtils.EMPTY;
        }
        // Values are keyed by metric name and statistic name joined with a dot; e.g. for
        // Statistic.count on ant_event_context_metrics the key is
        // "ant_event_context_metrics.count".
        String key = id.name() + "." + statistic.name();
        Object obj = measurement.getValues().get(key);
        if (null == obj) {
            return StringUtils.EMPTY;
        }

        // String.valueOf prints whatever type is stored through its own toString.
        return String.valueOf(obj);

    }

    @Override
    public void update(List<LookoutMeasurement> measures, Map<String, String> metadata) {

        // A null or empty batch logs nothing.
        if (null == measures || measures.isEmpty()) {
            return;
        }

        for (LookoutMeasurement measurement : measures) {
            Id id = measurement.metricId();
            if (!StringUtils.equalsIgnoreCase(id.name(), ANTEVENTCONTEXT_METRICS_ID)) {
                continue;
            }

            //包含维度
            //events: appName^cnlPdCode^cnlEventCode^eventPdCode^eventCode^phaseCode^status
            //
            //数值
            //events: count^rate, elapPerExec^totalTime^max
            //
            StringBuffer sb = new StringBuffer();
            // Worked example: appName "a", status "ok", no other tags, count 3, rate 0.5 and no
            // timer values give "(a^^^^^^ok)(3^0.5)(^^)"; field order here fixes the log format.
            sb.append(BRACES_LEFT).append(getTagValue(measurement, APP_NAME)).append(COMMA)
                .append(getTagValue(measurement, CNL_PD_CODE)).append(COMMA)
                .append(getTagValue(measurement, CNL_EVENT_CODE)).append(COMMA)
                .append(getTagValue(measurement, EVENT_PD_CODE)).append(COMMA)
                .append(getTagValue(measurement, EVENT_CODE)).append(COMMA)
                .append(getTagValue(measurement, PHASE_CODE)).append(COMMA)
                .append(getTagValue(measurement, STATUS)).append(BRACES_RIGHT);

            // 取值
            sb.append(BRACES_LEFT).append(getCount(id, measurement)).append(COMMA)
                .append(getRate(id, measurement)).append(BRACES_RIGHT);

            // Third group is elapPerExec, totalTime and max, in that order.
            sb.append(BRACES_LEFT).append(getElapPerExecTime(id, measurement)).append(COMMA)
                .append(getTotalTime(id, measurement)).append(COMMA)
                .append(getMaxTime(id, measurement)).append(BRACES_RIGHT);

            logger.info(sb.toString());
        } // end for

    }

    @Override
    public boolean isEnable() {
        // Defaults to true; getLookoutConfig copies lookout_ant_event_log_enable into this key.
        return lookoutConfig.getBoolean("lookout.ant.event.log.enable", true);
    }

    private String getTagValue(LookoutMeasurement measurement, String tagKey) {

        // A null measurement or null tag map gives an empty slot rather than an exception.
        if (null == measurement) {
            return StringUtils.EMPTY;
        }

        Map<String, String> map = measurement.getTags();
        if (null == map) {
            return StringUtils.EMPTY;
        }
        // defaultIfEmpty maps both a missing and an empty tag to the empty string.
        return StringUtils.defaultIfEmpty(map.get(tagKey), StringUtils.EMPTY);
    }

}
