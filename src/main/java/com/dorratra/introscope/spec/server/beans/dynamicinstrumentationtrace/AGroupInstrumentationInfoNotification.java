/*
 * Filters incoming results down to GroupInstrumentationInfoResult and passes them to the typed
 * executeOnResult overload. Any other result type is skipped, while the base's last-result closing
 * still applies. The class reports IGroupInstrumentationInfoNotification as its characterizing
 * class.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public abstract class AGroupInstrumentationInfoNotification extends ABaseDINotification implements IGroupInstrumentationInfoNotification
{
	protected final void receiveResult(DynamicInstrumentationResult result) throws ConnectionException
	{
		if((result != null) && (result instanceof GroupInstrumentationInfoResult))
		{
			executeOnResult((GroupInstrumentationInfoResult)result);
		}
	}
	
	public Class getCharacterizingClass()
	{
		return IGroupInstrumentationInfoNotification.class;
	}
	
	public abstract void executeOnResult(GroupInstrumentationInfoResult result) throws ConnectionException;
	
}
