/*
 * Narrows base notifications to directive results: receiveResult forwards only
 * DynamicDirectivesResult instances to the typed executeOnResult overload. The class reports
 * IDynamicDirectivesNotification as its characterizing class.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public abstract class ADynamicDirectivesNotification extends ABaseDINotification implements IDynamicDirectivesNotification
{
	protected final void receiveResult(DynamicInstrumentationResult result) throws ConnectionException
	{
		// Results of other types are ignored here, but the base still closes the notification when
		// one of them is flagged last.
		if((result != null) && (result instanceof DynamicDirectivesResult))
		{
			executeOnResult((DynamicDirectivesResult)result);
		}
	}
	
	public Class getCharacterizingClass()
	{
		return IDynamicDirectivesNotification.class;
	}
	
	public abstract void executeOnResult(DynamicDirectivesResult result) throws ConnectionException;
}
