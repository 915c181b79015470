/*
 * Formats backend socket metric names. The caller's metric name is used directly as the string to
 * format, not a string derived from the resource. The formatted text goes straight into the
 * invocation's SocketFormatMetricsCache, and no further name calculation runs on it.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;

/**
 * Special formatter just for Backends resources
 * 
 *
 */
public class StreamBackendNameFormatter extends AStreamNameFormatter 
{

	public StreamBackendNameFormatter(IAgent agent)
	{
		super(agent);
	}
	
	/**
	 * All backends are formatting directly on the metric name so we must change the way it works.
	 */
	@Override
	//=============================================================================================================
	protected String getFormattableMetric (String metricFromResource, String metricName)
	//=============================================================================================================
	{
		// Ignores the resource-derived string and always formats the caller's metric name.
		return metricName;
	}
	//=============================================================================================================
	@Override
	protected void updateCachedResource(String metricFromResource,
			InvocationData invoker, String resultFormattedString, int metricsCollected) 
	//=============================================================================================================
	{
		SocketFormatMetricsCache	cachedMetrics = (SocketFormatMetricsCache) invoker.getPartialSocketFormattedName();
		
		// Stores the already formatted string and the metric count unchanged. The invocation must
		// already carry a SocketFormatMetricsCache, or this line fails.
		cachedMetrics.setFormattedMetrics(resultFormattedString, metricsCollected);
	
	}
	
	
	/**
	 * This formatter don't need formatting step.
	 */
	@Override
	//=============================================================================================================
	protected String calculateMetricNameFromBuilderString(String formatString,	String inputString) 
	//=============================================================================================================
	{
		// Hands back the format string untouched, and inputString is not used. For "Backends|db"
		// the result is "Backends|db".
		return formatString;
	}

}
