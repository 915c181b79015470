package com.dorratra.powerpack.oracle;

/**
 * This class represents the Wily Oracle Database Monitor.
 */
public class OracleDBMonitor {

	/**
	 * Creates an instance of the MetricChecker class provided with this package and
	 * hands off control to it.
	 * 
	 * @param args
	 *          command line args are not processed
	 */
	public static void main(String[] args) {

		// Constructing MetricChecker hands over control; main does nothing after it.
		IntroscopeLogger.getLogger().info("Starting Wily Oracle Database Monitor");

		new MetricChecker();

	}

}
