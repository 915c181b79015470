/*
 * Blame point tracer that becomes conditional when both the callingClass and callingMethod
 * parameters are set: start and finish are then passed on to BlamePointTracer only while
 * ConditionalAnchorTracer reports that anchor active on the current thread. Without both
 * parameters it behaves exactly like its base.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

/**
 * Blame point tracer that, when "callingClass" and "callingMethod" parameters are given, only traces while the
 * matching ConditionalAnchorTracer anchor is present on the current thread.
 */
public class ConditionalBlamePointTracer extends BlamePointTracer {

    /**
     * Set once in the constructor and true only when both parameters are non-null; a single
     * missing parameter leaves tracing unconditional.
     */
    private boolean fIsConditional = false;
    
    
    /**
     * @param agent
     * @param parameters
     * @param probeName
     * @param sampleTracedObject
     */
    public ConditionalBlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeName,
            Object sampleTracedObject) {
        super(agent, parameters, probeName, sampleTracedObject);
        
        String callingClassParameter = getParameter("callingClass");    
        String callingMethodParameter = getParameter("callingMethod");
        if( (callingClassParameter != null) && (callingMethodParameter != null ) ) {
            fIsConditional = true;    
        }
    }

    public void ITracer_startTrace(int fullTraceCount, InvocationData data) {
        if(!fIsConditional) {
            super.ITracer_startTrace(fullTraceCount, data);
        } else {
            String callingClassParameter = getParameter("callingClass");    
            String callingMethodParameter = getParameter("callingMethod");
            
            // The anchor is looked up on the current thread at every start, so the same probe
            // traces on one thread and stays silent on another.
            if(ConditionalAnchorTracer.existsAnchor(callingClassParameter, callingMethodParameter)) {
                super.ITracer_startTrace(fullTraceCount, data);
            }
        }
    }

    public void ITracer_finishTrace(int fullTraceCount, InvocationData data) {
        if(!fIsConditional) {
            super.ITracer_finishTrace(fullTraceCount, data);
        } else {
            String callingClassParameter = getParameter("callingClass");    
            String callingMethodParameter = getParameter("callingMethod");
            
            // Finish applies the same check on its own, so it is passed on only when the anchor is
            // present at that moment.
            if(ConditionalAnchorTracer.existsAnchor(callingClassParameter, callingMethodParameter)) {
                super.ITracer_finishTrace(fullTraceCount, data);
            }
        }
    }

}
