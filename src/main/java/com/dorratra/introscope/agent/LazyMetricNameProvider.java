package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.trace.IStackElement;

/**
 * Used to create names at a later time to avoid duplicate string operations
 */
public interface LazyMetricNameProvider {

	/**
	 * @param element
	 * the stack element for which the metric name is requested
	 * @return the metric name
	 */
	String getMetricName(IStackElement element);
}
