/*
 * Implements a tracer that does nothing when a trace starts or finishes, so attaching it to a
 * probe records no data. It asks for no reentrancy tracking and never reports itself shut off, so
 * the agent keeps calling it.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

public class NullTracer extends ASingleInstanceTracerFactory implements ITracer{

    public NullTracer(IAgent iAgent, AttributeListing parameters, ProbeIdentification pi, Object sampleTraceObject) {
        super(iAgent,parameters,pi,sampleTraceObject);
    }

    /**
     * Both trace callbacks are empty, so no state is kept between start and finish.
     */
    public void ITracer_finishTrace(int tracerIndex,InvocationData data) {
    }

    public void ITracer_startTrace(int tracerIndex,InvocationData data) {
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }
    
}
