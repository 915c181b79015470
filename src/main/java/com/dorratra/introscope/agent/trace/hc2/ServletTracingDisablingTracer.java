/*
 * Disables downstream servlet tracing on the VirtualStack transaction cache when the traced method
 * starts, and enables it again when the method finishes. No reentrancy tracking is requested, and
 * the tracer never reports itself shut off.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

public class ServletTracingDisablingTracer extends ASingleInstanceTracerFactory {
    public ServletTracingDisablingTracer(IAgent iAgent, AttributeListing parameters, ProbeIdentification pi, Object sampleTraceObject) {
        super(iAgent, parameters, pi, sampleTraceObject);
    }

    public void ITracer_startTrace(int index, InvocationData data) {
        // No check is made here; each start disables tracing regardless of the invocation data.
        VirtualStack.getTransactionCache().disableDownstreamServletTracing();
    }

    public void ITracer_finishTrace(int index, InvocationData data) {
        // This is the only place that undoes the disable done at start.
        VirtualStack.getTransactionCache().enableDownstreamServletTracing();
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }
}
