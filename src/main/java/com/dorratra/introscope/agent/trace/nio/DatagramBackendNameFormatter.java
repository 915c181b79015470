/*
 * Formats datagram backend metric names by ignoring the resource name and returning the metric
 * name unchanged.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;

public class DatagramBackendNameFormatter extends DatagramNameFormatter
{

	public DatagramBackendNameFormatter(IAgent agent) 
	{
		super(agent);
	}

	@Override
	protected String calculateMetricName(String resourceName, String metricName) 
	{
		return metricName;
	}

	
}
