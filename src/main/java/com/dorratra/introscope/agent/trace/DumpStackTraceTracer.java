/*
 * Prints the current thread's stack trace to standard error each time a traced method is entered,
 * and does nothing on exit; it reports no reentrancy filtering and never shuts off.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

public class DumpStackTraceTracer extends ASingleInstanceTracerFactory
{
	
public DumpStackTraceTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeId, Object sampleTracedObj)
{
	super(agent, parameters, probeId, sampleTracedObj);
}

public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
{
	return ReentrancyLevel.kNone;
}

public boolean ITracerFactory_isShutoff()
{
	return false ;
}

public void ITracer_startTrace(int tracerIndex, InvocationData invocData)
{
	// Thread.dumpStack writes to System.err and includes the tracer's own frames above the traced
	// method.
	Thread.dumpStack();
}

public void ITracer_finishTrace(int tracerIndex, InvocationData invocData)
{
	
}


}
