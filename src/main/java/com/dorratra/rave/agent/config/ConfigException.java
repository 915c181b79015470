/*
 * Checked exception carrying only a message, thrown when data-source configuration parsing fails.
 */
package com.dorratra.rave.agent.config;

public class ConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigException(String message) {
		super(message);
	}
	
}
