package com.dorratra.introscope.agent.api;

/**
 * Thrown when a metric name is illegal.
 *
 */
public class IllegalMetricNameException
extends DataRecorderException
{
	/**
	 * A fixed serial id keeps serialized forms compatible across builds.
	 */
	private static final long serialVersionUID = 6873083520820623940L;

	/**
	 * Also the base for ImproperlyFormattedMetricNameException.
	 */
	IllegalMetricNameException(String msg) {
		super(msg);
	}
}
