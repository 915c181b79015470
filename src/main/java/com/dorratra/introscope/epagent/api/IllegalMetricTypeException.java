/*
 * Checked error for an unknown metric type; the factory's message is the type.
 */
package com.dorratra.introscope.epagent.api;

public class IllegalMetricTypeException extends DataRecorderException {
	private static final long serialVersionUID = -7381426860104277477L;

	IllegalMetricTypeException (final String msg)
	{
		super (msg);
	}
}
