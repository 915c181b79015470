package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.stat.gatherer.BlameHandlingGatherer;
import com.dorratra.util.StringUtils;
import com.dorratra.util.exception.UnexpectedExceptionError;

/**
 * Helpers for the names of metrics: '|' separates the segments of a metric path and ':' ends the
 * path before the metric's own name.
 */
public class MetricNameUtils {

    private static final char[] kMetricSeparatorChars = { '|', ':' };
    private static final char kSeparatorReplacementChar = '_';

    public static boolean containsMetricSeparatorChars(String name) {
        // Null counts as containing no separator.
        return name != null && (name.indexOf('|') >= 0 || name.indexOf(':') >= 0);
    }

    /**
     * Replaces each separator with '_', so the name can stand as one segment: "a|b:c" gives "a_b_c".
     */
    public static String substituteMetricSeparatorChars(String name) {
        // Every char of kMetricSeparatorChars is replaced; separators added to that array are
        // replaced too.
        return StringUtils.replaceIllegalChars(name, kMetricSeparatorChars, kSeparatorReplacementChar);
    }

    /**
     * Builds, without registering it anywhere, the metric under which the blame converter reports the
     * gatherer's metric as called from the component <code>resource</code>, e.g. "Servlets|A" and
     * "Backends|DB:Average Response Time (ms)" give "Servlets|A|Called Backends|DB:Average Response
     * Time (ms)". Both parts come from valid metric names, so the result is one too.
     */
    public static AgentMetric createTemporaryCalledBackendMetric(BlameHandlingGatherer gatherer, String resource) {
        AgentMetric metric = gatherer.getMetric();
        String path = metric.getAttributeURL();
        StringBuffer name = new StringBuffer(resource).append("|Called ");
        // Without ':' the path has no metric name, so "Metric:" is put first: "Backends|DB" gives
        // "Servlets|A|Called Metric:Backends|DB".
        if (path.indexOf(':') == -1) {
            name.append("Metric:");
        }
        name.append(path);
        try {
            // The new metric keeps the gatherer metric's attribute type.
            return new AgentMetric(name.toString(), metric.getAttributeType());
        } catch (BadlyFormedNameException e) {
            // A badly formed name here means an input was not a valid metric name, so it is raised
            // as an unchecked error.
            throw new UnexpectedExceptionError(e);
        }
    }
}
