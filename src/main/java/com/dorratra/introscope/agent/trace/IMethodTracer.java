package com.dorratra.introscope.agent.trace;

/**
 * Receives start and finish calls around a traced method; finish is called even when the method
 * throws.
 */
public interface IMethodTracer 
{
	/**
	 * Called immediately before the traced method is invoked.
	 */
	void IMethodTracer_startTrace();
	
	/**
	 * Called during a tracer start trace, but before the invocation of the
	 * traced method, to provide the IMethodTracer with the object on which
	 * the traced method is called.
	 */
	void IMethodTracer_setInvocationObject(Object invocationObject);
	
	/**
	 * Called immediately after the traced method has returned, even in the
	 * case where the method threw an exception.
	 */
	void IMethodTracer_finishTrace();
}
