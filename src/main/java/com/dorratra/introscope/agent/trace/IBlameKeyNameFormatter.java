package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Name formatter that also provides a blame component key for an invocation.
 */
public interface IBlameKeyNameFormatter extends INameFormatter 
{
	/**
	 * Returns the blame component key for an invocation.
	 * 
	 * @param moduleFeedback Used for error logging and such.
	 * @param nodeValue The name of this value type,
	 * for example: "State Machine Reports".
	 * @param data The data from an invocation.
	 * 
	 * @return The blame component key.
	 */
	IBlameComponent getKey(IModuleFeedbackChannel moduleFeedback, String nodeValue, InvocationData data);
}
