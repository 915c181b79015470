/*
 * Reports a failure to get the app-server generated agent name that may clear later, such as no
 * callback being registered yet. The caller's detail is combined with a fixed prefix message; the
 * cause-only form uses the prefix alone.
 */
package com.dorratra.introscope.agent.environment;

import com.dorratra.util.text.CompoundLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

public class CallbackFailedTemporarilyException extends CallbackException 
{
	private static final long serialVersionUID = -2331484342149362094L;
	private static final String kInternalMessage = "Callback Failed Temporarily Exception";
	
	public CallbackFailedTemporarilyException(ILocalizableMessage userLocalizableMessage)
	{
		super(kInternalMessage,
			  new CompoundLocalizableMessage(new SimpleLocalizableMessage("Agent_Appserver_Agent_Naming_Temporarily_Failed_Prefix"),
			  		userLocalizableMessage));
	}
	
	public CallbackFailedTemporarilyException(Throwable cause)
	{
		super(kInternalMessage, cause, new SimpleLocalizableMessage("Agent_Appserver_Agent_Naming_Temporarily_Failed_Prefix"));
	}
}
