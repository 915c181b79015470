package com.dorratra.introscope.epagent.api;

/**
 * Record an event at a monitored instance of time. Each data point
 * is treated as a single data, and simple statistical operations are
 * performed on it. The accumulator will accumulate data points recorded
 * between the periodic data generation interval
 */
public interface LongAverageDataRecorder extends DataRecorder {

	/**
	 * Record a single long data point 
	 * @param dataPoint data point to record
	 */
	void recordDataPoint(long dataPoint);
}
