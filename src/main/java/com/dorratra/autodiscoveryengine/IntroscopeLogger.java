package com.dorratra.autodiscoveryengine;

import com.dorratra.org.apache.log4j.Logger;

/**
 * The logger of the auto discovery classes: discovery runs inside the web server monitor, so it
 * logs through the monitor's logger, set up from ./config/WebServerAgent.profile.
 */
public class IntroscopeLogger {

	/**
	 * Delegates on each call, so discovery lines go to the monitor's log.
	 */
	public static Logger getLogger() {
		return com.dorratra.webservermonitor.IntroscopeLogger.getLogger();
	}
}
