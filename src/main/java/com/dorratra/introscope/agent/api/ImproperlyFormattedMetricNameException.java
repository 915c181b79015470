package com.dorratra.introscope.agent.api;

/**
 * A subclass of IllegalMetricNameException which is thrown when a metric name
 * is not properly formatted.
 */
public final class ImproperlyFormattedMetricNameException
extends IllegalMetricNameException
{
	private static final long serialVersionUID = 7657744762470163643L;

	/**
	 * Thrown by the factory when the accumulator reports BadlyFormedNameException, carrying its
	 * message.
	 */
	ImproperlyFormattedMetricNameException(String msg)
	{
		super(msg);
	}
}
