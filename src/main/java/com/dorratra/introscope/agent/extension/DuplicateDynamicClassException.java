package com.dorratra.introscope.agent.extension;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * An <code>DuplicateDynamicClassException</code> is thrown when an attempt is made to register a dynamic classname that has already been registered.
 *
 */
public final class DuplicateDynamicClassException extends ALocalizableException
{
	/**
	 * Fixed serial version so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 6732987289885797861L;

	/**
	 * Constructor.
	 *
	 * @param userMessage The message to be provided to the end user.
	 */
	public DuplicateDynamicClassException (final ILocalizableMessage userMessage)
	{
		// The userMessage is the localizable text meant for the end user.
		super(userMessage);
	}

	/**
	 * Constructor.
	 *
	 * @param cause The underlying throwable that caused this exception to be thrown.
	 * @param userMessage The message to be provided to the end user.
	 */
	public DuplicateDynamicClassException(final Throwable cause, final ILocalizableMessage userMessage)
    {
		super(cause, userMessage);
    }

	/**
	 * Constructor.
	 *
	 * @param internalMessage The message to be used internally, never provided to an end user.
	 * @param userMessage The message to be provided to the end user.
	 */
	public DuplicateDynamicClassException(final String internalMessage, final ILocalizableMessage userMessage)
	{
		super(internalMessage, userMessage);
	}

	/**
	 * Constructor.
	 *
	 * @param internalMessage The message to be used internally, never provided to an end user.
	 * @param cause The underlying throwable that caused this exception to be thrown.
	 * @param userMessage The message to be provided to the end user.
	 */
	public DuplicateDynamicClassException(final String internalMessage, final Throwable cause, final ILocalizableMessage userMessage)
	{
		// The internal message is kept separate from the userMessage and is never shown to the end
		// user.
		super(internalMessage, cause, userMessage);
	}

}
