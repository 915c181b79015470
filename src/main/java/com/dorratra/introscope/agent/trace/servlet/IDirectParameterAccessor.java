package com.dorratra.introscope.agent.trace.servlet;

import java.util.Map;

/**
 * An interface that allows an agent to access a parameter.
 */
public interface IDirectParameterAccessor {
	
	/**
	 * @return the name of the parameter that this accessor handles.
	 */
	public String IParameterAccessor_getParameterName();

	/**
	 * Get the value of the parameter that this accessor handles.
	 * 
	 * @param requestHelper A helper object which is able to retrieve values from the request
	 * @param requestObject The request object
	 * @param loaderContext The loader context
	 * @param paramMap The parameter map
	 * @return String with the parameter value
	 */
	public String IParameterAccessor_accessParameter(IServletRequestHelper requestHelper, Object requestObject, LoaderContext loaderContext, Map paramMap);
}
