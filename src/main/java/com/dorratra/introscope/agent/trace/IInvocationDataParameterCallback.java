package com.dorratra.introscope.agent.trace;

import java.util.Map;

/**
 * Called to add extra trace parameters for an invocation into a shared map.
 */
public interface IInvocationDataParameterCallback 
{
	/**
	 * Add the parameter options to the given map as extra information.
	 * 
	 * @param data The data from an invocation.
	 * @param parameters The map of options returned previously by the same InvocationData
	 * callback.  Can be added to.
	 */
	void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters);
}
