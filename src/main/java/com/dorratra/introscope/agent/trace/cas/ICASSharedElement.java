/*
 * Shared element that can return an ICASSharedElement through getCASInstance.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface ICASSharedElement extends ISharedElement{

	public ICASSharedElement getCASInstance();
	
}
