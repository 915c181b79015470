/*
 * Passes MethodCallsResult instances to the typed executeOnResult overload and ignores other
 * result types. Closing on a last result still comes from the base, and the characterizing class
 * is IMethodCallsNotification.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.MethodCallsResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public abstract class AMethodCallsNotification extends ABaseDINotification implements IMethodCallsNotification
{
	protected final void receiveResult(DynamicInstrumentationResult result) throws ConnectionException
	{
		if((result != null) && (result instanceof MethodCallsResult))
		{
			executeOnResult((MethodCallsResult)result);
		}
	}
	
	public Class getCharacterizingClass()
	{
		return IMethodCallsNotification.class;
	}
	
	public abstract void executeOnResult(MethodCallsResult result) throws ConnectionException;
	
}
