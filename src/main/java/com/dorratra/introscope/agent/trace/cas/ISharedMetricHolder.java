/*
 * Registers one agent metric or an array of them, together with the repository that holds their
 * values.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.spec.metric.AgentMetric;

public interface ISharedMetricHolder {

	void addMetric(AgentMetric m, IRepository repository);

	void addMetric(AgentMetric[] m, IRepository repository);

}
