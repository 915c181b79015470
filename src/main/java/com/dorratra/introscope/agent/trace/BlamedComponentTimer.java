/*
 * Blame-aware component timer whose construction is handled by ABlameTimer; it only supplies the
 * fixed rate, average and count metric labels through the final getters. The four-argument
 * constructor always passes false for concurrency.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

/**
 * Component timer that factors blame into the equation.
 */
public class BlamedComponentTimer extends ABlameTimer
{
	/**
	 * @param agent
	 * @param parameters
	 * @param probeName
	 * @param sampleTracedObject
	 */
	public BlamedComponentTimer (IAgent agent, AttributeListing parameters, ProbeIdentification probeName, Object sampleTracedObject)
	{
		// Concurrency tracking is off here; BlamedConcurrentComponentTimer uses the five-argument
		// form to pass true instead.
		this (agent, parameters, probeName, sampleTracedObject, false);
	}

	/**
	 * The flag is passed through unchanged to ABlameTimer, which acts on it.
	 */
	public BlamedComponentTimer (IAgent agent, AttributeListing parameters, ProbeIdentification probeName, Object sampleTracedObject, boolean trueForConcurrency)
	{
		super (agent, parameters, probeName, sampleTracedObject, trueForConcurrency);
	}
	
	/**
	 * @see com.dorratra.introscope.agent.trace.AComponentTimer#getRateString()
	 */
	final protected String getRateString ()
	{
		return "Method Invocations Per Second";
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.AComponentTimer#getAverageString()
	 */
	final protected String getAverageString ()
	{
		return "Average Method Invocation Time (ms)";
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.AComponentTimer#getCountString()
	 */
	final protected String getCountString ()
	{
		return "Concurrent Method Invocations";
	}

}
