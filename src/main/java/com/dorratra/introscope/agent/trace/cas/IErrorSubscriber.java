package com.dorratra.introscope.agent.trace.cas;

/**
 * Is used to subscribe to the errors of a subtrace.
 */
public interface IErrorSubscriber
{
	IRepository getLocalErrorRepository();

	/**
	 * True to get errors reported from deeper in the trace.
	 */
	boolean subscribeToDownstreamErrors();
}
