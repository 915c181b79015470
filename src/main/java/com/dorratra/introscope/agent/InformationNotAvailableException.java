package com.dorratra.introscope.agent;

/**
 * This exception is thrown when attempting to retrieve a piece of
 * information that is not, for whatever reason, available.
 */
public final class InformationNotAvailableException extends Exception {
	/**
	 * A fixed serialVersionUID keeps serialized instances compatible across builds. Change it only
	 * to break that compatibility on purpose.
	 */
	private static final long serialVersionUID = 5896734271697203916L;

	public InformationNotAvailableException() {
		super();
	}

	public InformationNotAvailableException(String message) {
		super(message);
	}
}
