/*
 * Declares a recorder whose long data points feed an average accumulator.
 */
package com.dorratra.introscope.agent.api;

public interface LongAverageDataRecorder extends DataRecorder {

	void recordDataPoint(long value);

}
