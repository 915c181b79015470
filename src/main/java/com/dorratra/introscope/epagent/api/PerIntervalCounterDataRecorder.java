package com.dorratra.introscope.epagent.api;

/**
 * Record incidents at a certain moment in time. The accumulator will
 * track and return the total number of incidents since the last periodic
 * generation point
 */
public interface PerIntervalCounterDataRecorder extends DataRecorder {

	/**
	 * Record one incident (increase total by one)
	 */
	void recordIncident();

	/**
	 * Record the number of events that occurred since the last time record 
	 * was invoked
	 * @throws IllegalValueException if the number of incidents is negative
	 * @param numIncidents number of incidents since the last time the recorder or accumulator was 
	 * invoked (recordDataPoint() or accumulate())
	 * 
	 */
	void recordMultipleIncidents(int numIncidents) throws IllegalValueException;
}
