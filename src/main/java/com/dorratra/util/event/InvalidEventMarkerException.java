package com.dorratra.util.event;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown for an event marker that is no longer (or not yet) known.
 */
public class InvalidEventMarkerException extends ALocalizableException {

	private static final long serialVersionUID = 1L;

	public InvalidEventMarkerException(String internalMessage, ILocalizableMessage userMessage) {
		// The internal message comes first here, unlike the classfile exceptions, which take the
		// user message first.
		super(internalMessage, userMessage);
	}
}
