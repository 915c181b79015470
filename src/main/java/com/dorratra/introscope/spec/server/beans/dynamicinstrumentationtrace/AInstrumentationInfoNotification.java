/*
 * Forwards only InstrumentationInfoResult instances from the base's result stream to the typed
 * executeOnResult overload and drops everything else. The base still closes on a last result of
 * any type, and this class reports IInstrumentationInfoNotification as its characterizing class.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public abstract class AInstrumentationInfoNotification extends ABaseDINotification implements IInstrumentationInfoNotification
{
	protected final void receiveResult(DynamicInstrumentationResult result) throws ConnectionException
	{
		if((result != null) && (result instanceof InstrumentationInfoResult))
		{
			executeOnResult((InstrumentationInfoResult)result);
		}
	}
	
	public Class getCharacterizingClass()
	{
		return IInstrumentationInfoNotification.class;
	}
	
	public abstract void executeOnResult(InstrumentationInfoResult result) throws ConnectionException;
	
	
}
