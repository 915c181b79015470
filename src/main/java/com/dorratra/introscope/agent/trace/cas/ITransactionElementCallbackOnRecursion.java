package com.dorratra.introscope.agent.trace.cas;

/**
 * Callback run once for each transaction element during a recursive walk.
 */
public interface ITransactionElementCallbackOnRecursion {

	//return true if iteration for this element was succesful
	public boolean doOnElement(ITransactionElement e);

}
