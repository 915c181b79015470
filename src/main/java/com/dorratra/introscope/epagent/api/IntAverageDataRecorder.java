package com.dorratra.introscope.epagent.api;

/**
 * To record metrics of this type, use {@link DataRecorderFactory#createIntAverageDataRecorder(String)}.
 *
 */
public interface IntAverageDataRecorder extends DataRecorder {
	
	/**
	 * Record a data point for the IntAverageDataRecorder. The data point is 
	 * averaged over the timeslice with the result appearing in the Enterprise Manager.
	 * @param dataPoint the tested value
	 */
	public abstract void recordDataPoint(int dataPoint);
	
}
