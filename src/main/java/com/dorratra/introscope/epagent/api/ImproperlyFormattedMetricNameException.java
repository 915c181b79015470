/*
 * Narrower metric-name error, thrown when the accumulator factory rejects a name as badly formed.
 */
package com.dorratra.introscope.epagent.api;

public final class ImproperlyFormattedMetricNameException extends IllegalMetricNameException {

	private static final long serialVersionUID = -633957886846753902L;

	ImproperlyFormattedMetricNameException (final String msg)
	{
		super (msg);
	}
}
