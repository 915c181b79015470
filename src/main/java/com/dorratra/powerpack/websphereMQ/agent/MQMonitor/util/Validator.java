package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.util;

/**
 * The input checks of the agent configuration wizard, in the forms the monitor's tools call.
 */
public class Validator extends com.dorratra.agentconfig.Validator {

	/**
	 * Reads the path of an existing file; an empty answer, or the preserve answer, takes
	 * defaultPath.
	 */
	public String getValidPath(JLineConsoleReader reader, String defaultPath) {
		// defaultPath serves both as the answer to an empty input and as the preserved value.
		return readValidPath(reader, defaultPath, defaultPath);
	}

	public String getReaderString(JLineConsoleReader reader) {
		return reader.readString();
	}
}
