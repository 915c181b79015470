/*
 * Extends the blame key formatter with getObjectKey, which takes a tracer index and invocation
 * data.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

public interface ICacheableBlameKeyNameFormatter extends IBlameKeyNameFormatter 
{
	Object getObjectKey(IModuleFeedbackChannel moduleFeedback, int tracerIndex, InvocationData data);
}
