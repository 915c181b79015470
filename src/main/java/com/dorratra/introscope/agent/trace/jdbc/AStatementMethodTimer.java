/*
 * Base timer for JDBC Statement methods. The instance part of each metric name is the driver name
 * that DriverNameFormatter resolves from the traced statement. Subclasses only supply the labels
 * for the rate and average metrics. The count metric is not supported here.
 */
package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ABlameTimer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * Superclass for all Statement method timers.  Overrides getInstanceName
 * to include the JDBC driver name in the metric names.
 */
//=================================================================================================
public abstract class AStatementMethodTimer extends ABlameTimer 
//=================================================================================================
{
	/**
	 * Each timer gets its own formatter. The driver name cache behind it is static, so every timer
	 * shares it.
	 */
	private final DriverNameFormatter fFormatter;
	
	public AStatementMethodTimer(IAgent agent, AttributeListing parameters,
						ProbeIdentification probeIdentification,
						Object sampleTracedObject)
	{
		// The trailing false is a fixed setting of the blame timer base that applies to every
		// Statement timer.
		super(agent, parameters, probeIdentification, sampleTracedObject, false);
		
		fFormatter = new DriverNameFormatter(agent);
	}

	
	//=============================================================================================================
	protected final String getCountString()
	//=============================================================================================================
	{
	    // Reaching this raises an assertion, and the caller receives null instead of a label.
	    Assertion.wilyAssert(false);
	    return null;
	} // end of getCountString()

	//=============================================================================================================
	protected final String getInstanceName(int tracerIndex, InvocationData invoker)
	//=============================================================================================================
	{
		// The template is only the placeholder, so the instance name is just the resolved driver
		// name. For a statement whose connection metadata reports "FooDriver", the result is
		// "FooDriver". For a null statement it is "Unknown Driver".
		return fFormatter.INameFormatter_format(DriverNameFormatter.kDriverNamePlaceHolder, invoker);
	} // end of getInstanceName(int, InvocationData)
}
