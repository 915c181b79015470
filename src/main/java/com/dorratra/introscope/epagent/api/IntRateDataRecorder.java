package com.dorratra.introscope.epagent.api;

/**
 * Record incidents at a certain moment in time. The accumulator will
 * track the number of incidents at each periodic data generation time
 */
public interface IntRateDataRecorder extends DataRecorder {

	/**
	 * Record one incident
	 */
	void recordIncident();

	/**
	 * Record the number of events that occurred since the last time 
	 * an incident was recorded
	 * @throws IllegalValueException if the number of incidents is negative
	 * @param numIncidents number of incidents since the last time the recorder or accumulator was 
	 * invoked (recordDataPoint() or accumulate())
	 * 
	 */
	void recordMultipleIncidents(int numIncidents) throws IllegalValueException;
}
