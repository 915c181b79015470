/*
 * A single-method contract that returns an array of AgentMetricData on each harvest call.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.spec.metric.AgentMetricData;

public interface IHarvester {
	public AgentMetricData[] harvest();
}
