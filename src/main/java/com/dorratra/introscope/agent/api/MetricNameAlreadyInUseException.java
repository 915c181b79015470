package com.dorratra.introscope.agent.api;

/**
 * Thrown to indicate that an attempt has been made to create a metric that uses a metric name that is already in use.
 *
 */
public final class MetricNameAlreadyInUseException extends IllegalMetricNameException
{
	private static final long serialVersionUID = 306316472252540232L;

	/**
	 * Package-private, so only this package raises it. Callers can still catch it as
	 * IllegalMetricNameException.
	 */
	MetricNameAlreadyInUseException(String msg)
	{
		super(msg);
	}
}
