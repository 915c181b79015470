/*
 * Caches only the resource part of a socket metric name, after its host and port placeholders are
 * filled, at a position in the invocation's cache, and appends the caller's name with
 * calculateMetricName each time it is read. This lets one cached resource string serve different
 * names at the same position.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;

public abstract class APartialMetricCachedSocketNameFormatter extends ACachedSocketNameFormatter {

    public APartialMetricCachedSocketNameFormatter(IAgent agent) {
        super(agent);
    }
    
    protected String calculateMetricNameFromBuilderString(String builderString, String name) {
        return calculateMetricName(builderString, name);
    }

    /**
     * The cached string holds only the resource part, so the name is added again on each lookup.
     */
    protected String calculateMetricNameFromCachedResource(String cachedResource, String name) {
        // Example: if the cached entry is "db5432" and name is "Bytes Read", the result is
        // "db5432:Bytes Read"; the name is never part of the cached string.
        return calculateMetricNameFromBuilderString(cachedResource, name);
    }

    protected void updateCachedResource(String name, final InvocationData data, final String builderString, int socketMetricPosition) {
        final SocketFormatMetricsCache cachedResource = (SocketFormatMetricsCache) data.getPartialSocketFormattedName();
        // The slot stores the filled resource part, so later calls for this position reuse it
        // without resolving the socket again.
        cachedResource.setFormattedMetrics(builderString, socketMetricPosition);
    }

    /**
     * Only the resource name goes through placeholder filling; the name is joined on afterwards.
     */
    protected String getFormattableMetric(String resourceName, String name) {
        return resourceName;
    }

}
