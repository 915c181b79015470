/*
 * Treats every finished traced call as an error and reports it when the agent's error
 * qualification accepts it. The message is the formatted resource plus the traced object's text,
 * prefixed with the component name of the last blame point on the invocation when one is found. An
 * accepted error decorates the transaction trace, increments error metrics and sends a snapshot
 * for the top of the virtual stack. Separately, the tracer's own parameterized metric counts one
 * incident when the unprefixed message qualifies.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public class ThisErrorReportingTracer extends ASingleInstanceTracerFactory implements ICacheableInvocationDataTracerFactory {

    private final ReentrancyLevel fReentrancyLevel;

    public ThisErrorReportingTracer(IAgent iAgent,AttributeListing parameters,ProbeIdentification pi, Object sampleTraceObject) {
        super(iAgent,parameters,pi,sampleTraceObject);
        // Computed once with kNone as the default and returned later by
        // ITracerFactory_getReentrancyLevel.
        fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
    }

    public void ITracer_finishTrace(int tracerIndex,InvocationData data) {
        doFinishTrace(tracerIndex,data);
    }

    protected void doFinishTrace(int tracerIndex,InvocationData data) {
        String errMsg = constructErrorMessage(data);
        if (ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, errMsg)) {
            decorateTransactionTraceWithErrorData(data,errMsg);
            IStackElement topElement = data.getVirtualCursor().getTopOfStack();
            // When another element is on top of the virtual stack, the error metric and the
            // snapshot go to that element, with a null throwable, instead of to this invocation.
            if(topElement!=data) {
                incrementErrorMetric(topElement);
                constructAndSendErrorSnapshot(topElement,null,errMsg);
            } else {
                incrementErrorMetric(data);
                constructAndSendErrorSnapshot(data,errMsg);
            }
            // The invocation's own error count is raised in both branches.
            data.incrementErrorMetric();
        }
        // This runs whether or not the prefixed message qualified, because it makes its own check
        // on the message without the blame point prefix.
        createOwnMetricError(data);
    }

    private void createOwnMetricError(InvocationData data) { 
        //if our own metric is showing an error, count an incident on it too
        String errorMessage = constructErrorMessageFromTracedObject(data);
        if (ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, errorMessage)) {
	        String name = formatParameterizedName(data);
	        try {
				getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
			} catch (ESEException e) {
			    // An ESEException from the lookup is reported through Assertion.wilyFail and is
			    // not rethrown.
			    Assertion.wilyFail("Metric type conflict");
			}
        }
    }

    protected void decorateTransactionTraceWithErrorData(InvocationData data, String errMsg) {
        ErrorFeature.decorateTransactionsWithError(data, errMsg);
    }

    protected void incrementErrorMetric(IStackElement data) {
        ErrorFeature.incrementErrorMetric(data);
    }

    protected String constructErrorMessage(InvocationData data) {
        String errorMessage = constructErrorMessageFromTracedObject(data);
        String component = getComponentNameOfLastBlamePoint(data);
        if (component != null) {
            // Example: component "Orders" and message "res: obj" give "Orders: res: obj".
            return component + ": " + errorMessage;
        }
        return errorMessage;
    }

    private String constructErrorMessageFromTracedObject(InvocationData data) {
        Object tracedObject = data.getInvocationObject();
        // A null invocation object means a static call, so a fixed phrase stands in for the
        // object's text.
        String errorMessage = getFormattedResource() + ": " + (tracedObject == null ? "static method call" : tracedObject.toString());
        return errorMessage;
    }

    protected void constructAndSendErrorSnapshot(InvocationData data, String errMsg) {
        ErrorFeature.constructAndSendErrorSnapshotToServer(data,errMsg,getAgent());
    }

    protected void constructAndSendErrorSnapshot(IStackElement topElement, Throwable error, String errMsg) {
        ErrorFeature.constructAndSendErrorSnapshotToServer(topElement,error,errMsg,getAgent());
    }

    public String getComponentNameOfLastBlamePoint(InvocationData data) {
        //find last decorated blamepoint in tracer index
        String componentName = null;
        // Tracers are scanned from the highest index down, so the last blame point wins. Both
        // BlamePointTracer classes count, a blame point with a null component name is passed over
        // for an earlier one, and null is returned when none is found.
        ITracer[] tracers = data.getTracersByType(null);
        for(int i=tracers.length-1; i>=0; i--) {
           if(tracers[i] != null) {
               if(tracers[i] instanceof BlamePointTracer ||
                       tracers[i] instanceof com.dorratra.introscope.agent.trace.BlamePointTracer) {
                   componentName = data.getComponentNameAt(i);
                   if(componentName != null) {
                       return componentName;
                   }
               }
           }
        }
        return componentName;
    }

    public void ITracer_startTrace(int tracerIndex,InvocationData data) {
        
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

	/**
	 * These three methods allow invocation data, tracer instances and component names to be cached
	 * for this tracer.
	 */
	public boolean canCacheInvocationData() {
		return true;
	}

    public boolean canCacheTracerInstances() {
        return true;
    }

    public boolean canCacheComponentNames() {
        return true;
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return fReentrancyLevel;
    }

}
