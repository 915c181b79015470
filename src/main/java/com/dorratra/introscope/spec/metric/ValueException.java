package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * This exception indicates a problem with a metric value.
 */

public class ValueException extends ESEException {
	/**
	 * Fixed so that serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = 5039746070733986755L;

	/**
	 * Constructor for ValueException.
	 * 
	 * @param message localizable message.
	 */
	public ValueException(ILocalizableMessage message) {
		// The message is passed on unchanged to ESEException.
		super(message);
	}

	/**
	 * Constructor for ValueException which includes an internal message.
	 * @param internalMessage String.
	 * @param message localizable message.
	 */
	public ValueException(String internalMessage, ILocalizableMessage message) {
		super(internalMessage, message);
	}
}
