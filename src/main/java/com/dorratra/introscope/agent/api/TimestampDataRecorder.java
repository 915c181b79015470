package com.dorratra.introscope.agent.api;

/**
 * Record a Timestamp event; The timestamp must not go backwards, according to
 * the definition of {@link #recordTimestamp(long)}.
 */
public interface TimestampDataRecorder extends DataRecorder {

	/**
	 * Records a timestamp value. The timestamp must not be negative as counted
	 * from the epoch Jan. 1, 1970 UTC. Successive recording of timestamps must
	 * not rewind according to the granularity of the timestamp.
	 * 
	 * @param timestamp The timestamp to record, in ms. which does not move
	 *            backwards according to the granularity of the timestamp
	 * @throws IllegalValueException if the timestamp is negative or rewinds
	 */
	void recordTimestamp(long timestamp) throws IllegalValueException;

}
