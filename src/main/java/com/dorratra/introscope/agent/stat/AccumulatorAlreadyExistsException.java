/*
 * Exception signalling that an accumulator already exists; each constructor passes a localizable
 * message, and optionally an internal message, directly to ALocalizableException.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

public final class AccumulatorAlreadyExistsException extends ALocalizableException {

	private static final long serialVersionUID = 8539979489453347957L;

	public AccumulatorAlreadyExistsException(final ILocalizableMessage message) {
		super(message);
	}

	public AccumulatorAlreadyExistsException(final String internalMessage, final ILocalizableMessage message) {
		super(internalMessage, message);
	}

}
