package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

/**
 * Callback run once for each stack element during a recursive walk.
 */
public interface IStackElementCallbackOnRecursion {

	//return true if iteration for this element was succesful
	public boolean doOnElement(IStackElement e);

}
