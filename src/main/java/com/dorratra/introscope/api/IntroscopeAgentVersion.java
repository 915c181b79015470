/*
 * Command-line entry point that passes its arguments unchanged to AgentVersionPrinter.main, which
 * prints the version.
 */
package com.dorratra.introscope.api;

import com.dorratra.introscope.agent.AgentVersionPrinter;

public class IntroscopeAgentVersion {
	/**
	 * Prints the agent version.
	 */
	public static void main(String[] args) {
		AgentVersionPrinter.main(args);
	}
}
