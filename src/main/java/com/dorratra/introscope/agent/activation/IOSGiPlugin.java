package com.dorratra.introscope.agent.activation;

/**
 * This is the base interface for all OSGi Plugins.
 * 
 * 
 */
public interface IOSGiPlugin {
	
	/**
	 * Every plugin exposes a name, whichever of the sub-interfaces it implements.
	 */
	public String getName();


}
