package com.dorratra.introscope.spec.agent.beans.remoteconfiguration;

import java.io.IOException;

/**
 * Thrown when a file is not allowed to be sent.
 */
public class DisallowedException extends IOException {

	private static final long serialVersionUID = -1745238873547544025L;

	/**
	 * An IOException subtype; catch it first to tell it apart.
	 */
	public DisallowedException(String message) {
		super(message);
	}
}
