/*
 * Builds a metric name from a format string, invocation data and a metric position.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.trace.InvocationData;

public interface ISocketNameFormatter {
	String ISocketNameFormatter_format(String formatString, InvocationData data, int metricPosition);
}
