/*
 * Exposes a local fault repository and whether downstream faults are subscribed to.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface IFaultSubscriber {
	IRepository getLocalFaultRepository();

	boolean subscribeToDownstreamFaults();
}
