/*
 * Reports whether downstream stalls are subscribed to, and exposes the local stall repository.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface IStallSubscriber {

	public boolean subscribeToDownstreamStalls();

	public IRepository getLocalStallRepository();

}
