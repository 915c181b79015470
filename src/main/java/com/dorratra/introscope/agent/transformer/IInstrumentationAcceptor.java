package com.dorratra.introscope.agent.transformer;

import com.dorratra.introscope.agent.IAgent;

/**
 * IInstrumentationAcceptor is designed to be implemented by a
 * ClassFileTransformer. It allows an Instrumentation
 * object to be handed off (registered) later in the lifecycle
 * of an agent-supporting VM.
 * 
 * The Instrumentation object is passed as a plain Object.
 */
public interface IInstrumentationAcceptor
{
	/**
	 * Registers an Instrumentation object for the inheriting ClassFileTransformer
	 *
	 * @param instrumentation - Instrumentation object for use by the associated ClassFileTransformer
	 * @param callback - OnInstrumentationAcceptedCallback callback receiving notification on
	 * whether this instrumentation is accepted
	 * 
	 * Concurrency: this method has the potential to be invoked by multiple Threads in the agent.
	 */
	public void setInstrumentation( final Object instrumentation, OnInstrumentationAcceptedCallback callback);
	
	/**
	 * Set the ClassLoader used by the agent for handling the agent framework classes.
	 */
	public void setAgentClassLoader(final ClassLoader loader);
	
	/**
	 * Get the agent
	 */
	public IAgent getAgent();
};
