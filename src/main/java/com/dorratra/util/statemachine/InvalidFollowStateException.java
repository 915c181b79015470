package com.dorratra.util.statemachine;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown for a state that may not follow the current state.
 */
public class InvalidFollowStateException extends ALocalizableException
{
	/**
	 * Fixed so serialized instances are matched by this number, not a computed class hash.
	 */
	private static final long serialVersionUID = 1L;

	public InvalidFollowStateException(ILocalizableMessage userMessage)
	{
		super(userMessage);
	}
}
