package com.dorratra.introscope.epagent.api;

/**
 * Record a string data point. Data point is treated as a single data,
 * and simple statistical operations are performed on it. The accumulator 
 * will accumulate data points recorded between the periodic data generation
 * interval
 */
public interface StringEventDataRecorder extends DataRecorder {

	/**
	 * Record a string data point
	 * @param dataPoint data point to record
	 */
	void recordDataPoint(String dataPoint);
}
