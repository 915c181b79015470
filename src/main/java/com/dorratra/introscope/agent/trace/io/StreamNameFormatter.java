/*
 * Formats socket metric names from the string derived from the resource. After substitution, the
 * formatted text is passed through calculateMetricName again, and only that result is cached in
 * the invocation's SocketFormatMetricsCache. The backend formatter does the opposite: it formats
 * the caller's metric name and caches it unchanged.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;

/**
 * This class takes an expanded metric name template and returns is value as the socket name, but returns the formatted
 * name as meta-data.
 */
//=================================================================================================
public class StreamNameFormatter extends AStreamNameFormatter {
	
	//=============================================================================================================
	public StreamNameFormatter(IAgent agent)
	{
		super(agent);
	}
	
	/**
	 * Unlike the backend variant, this runs calculateMetricName before caching. The invocation
	 * must carry a SocketFormatMetricsCache here.
	 */
	@Override
	//=============================================================================================================
	protected void updateCachedResource(String formatString,
				InvocationData invoker, String resultFormattedString, int metricsCollected) 
	//=============================================================================================================
	{
		SocketFormatMetricsCache	cachedMetrics = (SocketFormatMetricsCache) invoker.getPartialSocketFormattedName();
		// The formatted result is passed as the first argument, which
		// calculateMetricNameFromBuilderString treats as the format string. The original template
		// is passed second, as the input.
		String 	metricName = calculateMetricName(resultFormattedString, formatString);
		
		cachedMetrics.setFormattedMetrics(metricName, metricsCollected);
	
	}


	@Override
	//=============================================================================================================
	protected String calculateMetricNameFromBuilderString(String formatString,	String inputString) 
	//=============================================================================================================
	{
		// Delegates to the inherited calculateMetricName with the same argument order it receives.
		return calculateMetricName(formatString, inputString);
	}
	
	
	@Override
	//=============================================================================================================
	protected String getFormattableMetric (String metricFromResource, String metricName)
	//=============================================================================================================
	{
		// Uses the resource-derived string as the formattable metric and ignores the caller's
		// metric name.
		return metricFromResource;
	}
	

	
} // end of StreamNameFormatter
