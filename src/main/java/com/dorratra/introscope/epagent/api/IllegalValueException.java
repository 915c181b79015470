/*
 * Final checked error raised when a string value fails to parse for recording.
 */
package com.dorratra.introscope.epagent.api;

public final class IllegalValueException extends DataRecorderException {
	private static final long serialVersionUID = 4273032358031847224L;

	IllegalValueException (final String msg)
	{
		super (msg);
	}

}
