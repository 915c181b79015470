package com.dorratra.introscope.agent.upgrade.merge;

/**
 * Thrown when the merge of the configuration files cannot be done; the message tells the user why.
 */
public class MergeException extends Exception {

	/**
	 * This fixes the serialized form's version id.
	 */
	private static final long serialVersionUID = 1L;

	public MergeException(String message) {
		super(message);
	}
}
