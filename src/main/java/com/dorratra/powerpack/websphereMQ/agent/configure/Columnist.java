package com.dorratra.powerpack.websphereMQ.agent.configure;

import com.dorratra.org.apache.log4j.Logger;

/**
 * Output of the configuration setup: the lines of its report go to the console and the log, its
 * remarks to the console only.
 */
public class Columnist {
	private static Logger logger = Logger.getLogger(Columnist.class);

	public static void printLine(String line) {
		System.out.println(line);
		logger.info(line);
	}

	public static void printLineToConsole(String line) {
		// Not logged, so prompts and remarks stay out of the log.
		System.out.println(line);
	}
}
