/*
 * Common base for the callback exceptions: it pairs a fixed internal message with a localizable
 * user message and, optionally, a cause. The constructors are protected, so instances come only
 * from subclasses or code in the same package.
 */
package com.dorratra.introscope.agent.environment;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

public class CallbackException extends ALocalizableException 
{
	private static final long serialVersionUID = 7814171260744433254L;

	protected CallbackException(String internalMessage, ILocalizableMessage userLocalizableMessage)
	{
		super(internalMessage, userLocalizableMessage);
	}

	protected CallbackException(String internalMessage, Throwable cause, ILocalizableMessage userLocalizableMessage)
	{
		super(internalMessage, cause, userLocalizableMessage);
	}

}
