/*
 * Signals that an app-server environment callback was registered when one already exists, with a
 * fixed internal message and a localizable user message.
 */
package com.dorratra.introscope.agent.environment;

import com.dorratra.util.text.SimpleLocalizableMessage;

public class CallbackAlreadySetException extends CallbackException 
{
	private static final long serialVersionUID = -5962226486493746662L;
	private static final String kInternalMessage = "Callback Already Set Exception";

	public CallbackAlreadySetException()
	{
		super(kInternalMessage, new SimpleLocalizableMessage("Agent_Callback_Already_Set_Exception_Message"));
	}
}
