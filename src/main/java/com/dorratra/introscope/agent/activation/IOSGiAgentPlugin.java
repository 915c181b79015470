package com.dorratra.introscope.agent.activation;

import com.dorratra.introscope.agent.IAgent;

/**
 * This interface extends IOSGiPlugin for plugins whose instance is created from the agent.
 * 
 * 
 */
public interface IOSGiAgentPlugin extends IOSGiPlugin {
	/**
	 * May throw any Throwable, so callers must be ready to catch errors as well as checked
	 * exceptions.
	 */
	public IOSGiPlugin getInstance(IAgent theAgent) throws Throwable;
}
