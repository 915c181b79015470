package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

/**
 * Response timer that also measures concurrent method invocations.
 */
public final class ConcurrentResponseTimer extends ResponseTimer
{

	/**
	 * @param agent
	 * @param parameters
	 * @param probeName
	 * @param sampleTracedObject
	 */
	public ConcurrentResponseTimer (IAgent agent, AttributeListing parameters, ProbeIdentification probeName, Object sampleTracedObject)
	{
		// True turns on concurrency measurement in ResponseTimer; otherwise it behaves the same.
		super (agent, parameters, probeName, sampleTracedObject, true);
	}

}
