package com.dorratra.introscope.agent.api;

/**
 * This exception is thrown when data recorders attempts to record an illegal value
 */
public final class IllegalValueException extends DataRecorderException {
	/**
	 * Not thrown by any code in this package as shown.
	 */
	private static final long serialVersionUID = 4863013622833259962L;

	IllegalValueException(String msg)
	{
		super(msg);
	}

}
