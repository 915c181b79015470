/*
 * Reports that getting the app-server generated agent name failed in a way that should not be
 * retried. Every constructor uses the fixed naming-failed message, and the first two combine it
 * with the caller's detail.
 */
package com.dorratra.introscope.agent.environment;

import com.dorratra.util.text.CompoundLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

public class CallbackFailedPermanentlyException extends CallbackException
{
	private static final long serialVersionUID = -2344156424493783665L;
	private static final String kInternalMessage = "Callback Failed Permanently Exception";

	public CallbackFailedPermanentlyException(ILocalizableMessage userLocalizableMessage)
	{
		super(kInternalMessage,
			  new CompoundLocalizableMessage(new SimpleLocalizableMessage("Agent_Appserver_Agent_Naming_Permanently_Failed_Message"),
			  		userLocalizableMessage));
	}

	public CallbackFailedPermanentlyException(ILocalizableMessage userLocalizableMessage, Throwable cause)
	{
		super(kInternalMessage, cause,
			  new CompoundLocalizableMessage(new SimpleLocalizableMessage("Agent_Appserver_Agent_Naming_Permanently_Failed_Message"),
			  		userLocalizableMessage));
	}

	/**
	 * With only a cause, the user message is the fixed failure message alone, with no detail
	 * appended.
	 */
	public CallbackFailedPermanentlyException(Throwable cause)
	{
		super(kInternalMessage, cause, new SimpleLocalizableMessage("Agent_Appserver_Agent_Naming_Permanently_Failed_Message"));
	}
}
