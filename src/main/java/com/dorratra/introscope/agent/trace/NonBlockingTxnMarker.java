package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.util.properties.AttributeListing;

/**
 * {@link NonBlockingTxnMarker} class is a generic entity that can be used to mark
 * if the transaction is not in any way blocking in nature.
 * 
 *
 */
public class NonBlockingTxnMarker extends ASingleInstanceTracerFactory {

	private static final String kBooleanTrue = "true";

	/**
	 * @param agent the {@link IAgent} instance to register
	 * @param parameterList the parameter list for the activation entry causing activation of this component
	 * @param probeIdentification description of probe information surrounding the methods that bind this component
	 * @param sampleOfTracedObject an example object that this tracer will be applied to
	 */
	public NonBlockingTxnMarker(IAgent agent, AttributeListing parameterList, ProbeIdentification probeIdentification,
			Object sampleOfTracedObject) {
		super(agent, parameterList, probeIdentification, sampleOfTracedObject);

	}

	/**
	 * This tracer records no metric, so nothing needs to be undone when the method finishes.
	 */
	public void ITracer_finishTrace(int iTracerIndex, InvocationData invocationData) {
		// by default....do nothing at the end
	}

	/**
	 * @return whether the current transaction is non-blocking; always true here, subclasses may decide otherwise.
	 */
	protected boolean isCurrentTxnNonBlocking() {
		return true;
	}

	/**
	 * The tracer marks the transaction by adding the NBThreadTxn root parameter to indicate the non blocking nature.
	 */
	protected void conditionallyMarkNonBlockingTxn(InvocationData invocationData) {
		// The check is a hook, so subclasses can skip marking individual transactions.
		if (isCurrentTxnNonBlocking()) {
			ComponentTracer componentTracer = getAgent().IAgent_getComponentTracer();
			// The false argument is passed to getStack along with the component tracer.
			IBlameStack blameStack = invocationData.getStack(componentTracer, false);
			// The flag is added as a root parameter of the current transaction, tagging the whole
			// transaction instead of this call alone.
			componentTracer.addRootParameter(blameStack, "NBThreadTxn", kBooleanTrue);

			// The trace check avoids producing the message when trace output is disabled.
			if (getAgent().IAgent_getModuleFeedback().isTraceEnabled()) {
				getAgent().IAgent_getModuleFeedback().trace("NonBlockingTxnMarker current Txn has been marked as non-blocking in nature");
			}
		}
	}

	@Override
	public void ITracer_startTrace(int iTracerIndex, InvocationData invocationData) {
		conditionallyMarkNonBlockingTxn(invocationData);
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		// This factory never reports itself as shut off, so marking continues regardless of
		// accumulator state.
		return false;
	}
}
