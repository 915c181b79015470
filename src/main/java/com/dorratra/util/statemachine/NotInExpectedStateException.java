package com.dorratra.util.statemachine;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when a state machine is not in the state a transition expects.
 */
public class NotInExpectedStateException extends ALocalizableException
{
	/**
	 * Fixed so serialized instances are matched by this number, not a computed class hash.
	 */
	private static final long serialVersionUID = 1L;

	public NotInExpectedStateException(ILocalizableMessage userMessage)
	{
		super(userMessage);
	}
}
