/*
 * Builds socket metric names for backend tracing by reusing SocketNameFormatter and keeping its
 * formatted name as is.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;

public class SocketBackendNameFormatter extends SocketNameFormatter {

    public SocketBackendNameFormatter(IAgent agent) {
        super(agent);
    }

    /**
     * The resource name is ignored, so the metric name equals the formatted name.
     */
    protected String calculateMetricName(String resourceName, String formattedName) {
        return formattedName;
    }

}
