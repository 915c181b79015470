/*
 * Checked exception raised when building an auto probe fails; its constructor is package-private,
 * so only code in this package can create it.
 */
package com.dorratra.introscope.api.autoprobe;

public class AutoProbeCreationFailedException extends Exception {
	private static final long serialVersionUID = -1794435967421378829L;

	AutoProbeCreationFailedException(String message) {
		super(message);
	}
}
