package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;

/**
 * This subclass of DatagramSendMethodNameFormatter leaves the resource name out of
 * the metric name so that it can be used dynamically with a backend.
 * This is achieved by implementing calculateMetricName() to return the value of
 * the metricName parameter without modification.
 */
public class DatagramSendMethodBackendNameFormatter extends DatagramSendMethodNameFormatter {
	/**
	 * Constructs a <code>DatagramSendMethodBackendNameFormatter</code> instance and initializes it
	 * with an instance of <code>IAgent</code>.
	 * @param agent the agent to be used to interact with the Introscope Agent.
	 */
	public DatagramSendMethodBackendNameFormatter (IAgent agent) {
		super (agent);
	}	// <init>

	/**
	 * The resource name is ignored; the metric name is returned unchanged, so the backend supplies
	 * the resource dynamically.
	 */
	protected String calculateMetricName (String resourceName, String metricName) {
		return metricName;
	}	// calculateMetricName
}	// DatagramSendMethodBackendNameFormatter
