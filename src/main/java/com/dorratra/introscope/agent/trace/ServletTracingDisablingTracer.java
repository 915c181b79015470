/*
 * Brackets the probed method with a static switch in HttpServletTracer: startTrace turns
 * downstream servlet tracing off, and finishTrace turns it back on. Level kNone makes both run on
 * every invocation, nested ones included.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

/**
 * Shuts off downstream servlet tracing while the probed method runs.
 */
public class ServletTracingDisablingTracer extends ASingleInstanceTracerFactory {

    public ServletTracingDisablingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object tracedObject) {
        super(agent, parameters, probeIdentification, tracedObject);
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    public void ITracer_startTrace(int index, InvocationData invocationData) {
        // The switch lives in HttpServletTracer, not in this instance.
        HttpServletTracer.disableDownstreamServletTracing();
    }

    public void ITracer_finishTrace(int index, InvocationData invocationData) {
        HttpServletTracer.enableDownstreamServletTracing();
    }

}
