/*
 * Checked error for a rejected metric name, constructible only inside this package.
 */
package com.dorratra.introscope.epagent.api;

public class IllegalMetricNameException extends DataRecorderException {
	private static final long serialVersionUID = 5411694147163070508L;

	IllegalMetricNameException (final String msg)
	{
		super (msg);
	}

}
