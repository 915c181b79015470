/*
 * Exposes a subscription stall accumulator wrapper and takes a boolean create flag.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface IOldModeStallSubscriber {

	public IIntegerFluctuatingCounterDataAccumulatorWrapper getSubscriptionStallAccumulator(boolean create);

}
