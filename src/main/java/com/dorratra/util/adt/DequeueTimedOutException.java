/*
 * Checked exception with an optional message, adding no state of its own.
 */
package com.dorratra.util.adt;

public class DequeueTimedOutException extends Exception {

	private static final long serialVersionUID = -3708829148655253299L;

	public DequeueTimedOutException() {
		super();
	}

	public DequeueTimedOutException(String message) {
		super(message);
	}

}
