package com.dorratra.introscope.agent.transformer;

/**
 * OnInstrumentationAcceptedCallback is designed to be
 * passed as a parameter to a setInstrumentation method.
 */
public interface OnInstrumentationAcceptedCallback
{
	/**
	 * Called on registration of an Instrumentation object
	 * 
	 * @param acceptor - IInstrumentationAcceptor that has been notified
	 * of a registration decision
	 * 
	 * Concurrency: this method has the potential to be invoked by multiple Threads in the agent.
	 */
	public void onInstrumentationAccepted(IInstrumentationAcceptor acceptor);
};
