package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

/**
 * Blamed component timer that also traces concurrency, so that concurrency metrics can be computed for the trace.
 */
public final class BlamedConcurrentComponentTimer extends BlamedComponentTimer
{

	/**
	 * @param agent
	 * @param parameters
	 * @param probeName
	 * @param sampleTracedObject
	 */
	public BlamedConcurrentComponentTimer (IAgent agent, AttributeListing parameters, ProbeIdentification probeName, Object sampleTracedObject)
	{
		// Passing true is the only difference from BlamedComponentTimer: it turns on concurrency
		// tracing.
		super (agent, parameters, probeName, sampleTracedObject, true);
	}

}
