package com.dorratra.introscope.epagent.api;

/**
 * Record a timestamp. The timestamp value will always be increasing,
 * and represents the timestamp of the last event that occurred.
 * 
 * <p>
 * The values are sampled at the periodic data generation point
 * <p>
 */
public interface TimestampDataRecorder extends DataRecorder {
	
	/**
	 * Record a timestamp in ms since the epoch
	 * @throws IllegalValueException if the timestamp is negative or less than
	 * the last recorded timestamp. Timestamps must be from the past to present
	 * since they represent the time of the last event that occurred
	 * @param timestamp timestamp to record in ms since epoch
	 */
	void recordTimestamp(long timestamp) throws IllegalValueException;
}
