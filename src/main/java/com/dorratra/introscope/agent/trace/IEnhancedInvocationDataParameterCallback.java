package com.dorratra.introscope.agent.trace;

import java.util.Map;

/**
 * Variant of the parameter callback that returns the map, which lets an implementation hand back a
 * map of its own.
 */
public interface IEnhancedInvocationDataParameterCallback extends IInvocationDataParameterCallback 
{
	/**
	 * Add the parameter options to the given map as extra information, and
	 * return the map.
	 * 
	 * @param data The data from an invocation.
	 * @param parameters The map of options returned previously by the same InvocationData
	 * callback.  Can be added to.
	 * @return The parameter map.
	 */
	Map IInvocationDataParameterCallback_addParametersAndReturnMap(InvocationData data, Map parameters);
}
