/*
 * IllegalMetricNameException subtype that only classes in this package can construct, carrying a
 * message.
 */
package com.dorratra.introscope.epagent.api;

public final class MetricNameAlreadyInUseException extends IllegalMetricNameException {
	
	private static final long serialVersionUID = -8190498249674602050L;

	MetricNameAlreadyInUseException(String s) {
		super(s);
	}

}
