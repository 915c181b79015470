package com.dorratra.introscope.agent.api;

/**
 * Record a String event
 */
public interface StringEventDataRecorder extends DataRecorder {

	/**
	 * Record a non-null string data point.
	 * 
	 * @param value The string
	 */
	void recordDataPoint(String value);

}
