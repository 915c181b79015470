package com.dorratra.introscope.agent.trace;

/**
 * Receives each metric name with its formatted form. Implementations must not change either
 * string.
 */
public interface IMetricNameFormatListener 
{
	/**
	 * A callback to give you the original metric name and it's formatted value
	 * This method should not modify the originalMetricName or formattedValue in any manner
	 */
	public void notifyFormatting(String originalMetricName, String formattedValue);
}
