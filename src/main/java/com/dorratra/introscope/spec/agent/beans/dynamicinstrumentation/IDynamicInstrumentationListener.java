/*
 * Callback that receives a DynamicInstrumentationResult through deliverResult.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

public interface IDynamicInstrumentationListener {
	
	public void deliverResult(DynamicInstrumentationResult result);
	
}
