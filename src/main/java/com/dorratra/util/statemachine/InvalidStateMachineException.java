package com.dorratra.util.statemachine;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown for a state list or start state that cannot make a state machine.
 */
public class InvalidStateMachineException extends ALocalizableException
{
	/**
	 * Fixed so serialized instances are matched by this number, not a computed class hash.
	 */
	private static final long serialVersionUID = 1L;

	public InvalidStateMachineException(ILocalizableMessage userMessage)
	{
		super(userMessage);
	}
}
