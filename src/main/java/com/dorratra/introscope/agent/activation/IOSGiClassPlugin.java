package com.dorratra.introscope.agent.activation;

/**
 * This interface extends IOSGiPlugin for plugins that provide their plugin class.
 * 
 * 
 */
public interface IOSGiClassPlugin extends IOSGiPlugin {
	
	/**
	 * Returns the raw Class of the plugin rather than an instance of it.
	 */
	public Class getPluginClass();
}
