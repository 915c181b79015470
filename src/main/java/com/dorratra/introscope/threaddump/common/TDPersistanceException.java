/*
 * Checked exception holding only a message and, optionally, a cause.
 */
package com.dorratra.introscope.threaddump.common;

public class TDPersistanceException extends Exception {
	
	public TDPersistanceException(String message) {
		super(message);
	}
	
	public TDPersistanceException(String message, Throwable cause) {
		super(message, cause);
	}
}
