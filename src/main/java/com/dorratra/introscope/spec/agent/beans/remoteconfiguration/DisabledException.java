package com.dorratra.introscope.spec.agent.beans.remoteconfiguration;

import java.io.IOException;

/**
 * Thrown when the feature is not enabled.
 */
public class DisabledException extends IOException {

	private static final long serialVersionUID = -4043124538567353094L;

	/**
	 * Subclasses IOException, so a plain IOException handler also catches this.
	 */
	public DisabledException(String message) {
		super(message);
	}
}
