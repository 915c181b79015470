/*
 * On method entry it fetches the invocation's blame stack and pushes a transaction trace component
 * named by the formatted resource, attaching a callback. When asked for the component's
 * parameters, the callback writes the return value and each argument as size-limited strings. On
 * exit it removes the same formatted resource from the stack, so entry and exit must pair.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * A tracer that adds the invocation's parameters and return value to the transaction trace component
 */
public class FullTTDetailsTracer extends ASingleInstanceTracerFactory {

    public FullTTDetailsTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeId, Object sampleTracedObj) {
        super(agent, parameters, probeId, sampleTracedObj);
    }
    
    public void ITracer_startTrace(int tracerIndex, InvocationData invocData)
    {
    	ComponentTracer componentTracer = getComponentTracer();
    	IBlameStack stack = invocData.getStack(componentTracer, true);
    	// The callback keeps a reference to invocData, so parameters are read later, when the
    	// component asks for them, not now.
    	componentTracer.addComponent(stack, getFormattedResource(),new ParameterDumper(invocData));
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocData)
    {
    	ComponentTracer componentTracer = getComponentTracer();
    	IBlameStack stack = invocData.getStack(componentTracer, false);
    	// Removal uses the same formatted resource as the push, so both calls must produce the
    	// same name for the component to be matched.
    	componentTracer.removeComponent(stack, getFormattedResource());
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kMethodName;
    }

    public boolean ITracerFactory_isShutoff() {
        return false; //never leads to shutoff
    }
    
    /**
     * Inner class, so addParam can reach the outer tracer's agent for error reporting.
     */
    private class ParameterDumper implements IComponentParameterCallback {

        public ParameterDumper(InvocationData invocationData) {
            data = invocationData;
        }

        /**
         * Stores the map in a field because addParam writes through it; addParam must not run
         * before this. The return value is skipped when no result is available or the call threw.
         * Arguments get keys "Method Call Parameter 0", "Method Call Parameter 1", and so on.
         */
        public void IComponentParameterCallback_addParameters(Map parameters) {
            this.parameters = parameters; //cache parameters
            // add return value if present
            if (data.hasMethodResultAvailable() && !data.hasInvocationThrownException()) {
                addParam("Return Value", data.getInvocationReturnValueAsObject());
            }
            
            // add parameters
            for (int i = 0; i < data.getInvocationParameterCount(); i++) {
                addParam("Method Call Parameter "+i, data.getInvocationParameterAsObject(i));
            }
        }
        
        /**
         * Null values are skipped. A failure while converting or storing one value is logged at
         * verbose level, with a localized message and the exception, and only that entry is lost.
         */
        private void addParam(String key, Object value) {
            if (value == null) return;
            try {
                parameters.put(key, InvocationData.limitSize(value.toString()));
            } catch (Exception ex) {
                getAgent().IAgent_getModuleFeedback().verbose(getAgent().IAgent_getStringLocalizer().
                        IStringLocalizer_getLocalizedString("Agent_Transaction_Trace_Error_Accessing_Parameters"));
                getAgent().IAgent_getModuleFeedback().verbose(ex);
            }
        }

        private Map parameters;
        private final InvocationData data;
    }

}
