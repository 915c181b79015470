/*
 * Declares a message sink that takes an annotation map for one metric path of a named agent;
 * delivery can fail with ConnectionException.
 */
package com.dorratra.introscope.spec.server.beans.metricannotation;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.sink.IMessageSink;

import java.util.Map;

public interface IAgentMetricPathAnnotationSink extends IMessageSink {

    void annotateMetricPath(String agentName, String metricPath, Map annotation) throws ConnectionException;
}
