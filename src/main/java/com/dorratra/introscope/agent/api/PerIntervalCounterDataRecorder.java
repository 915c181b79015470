package com.dorratra.introscope.agent.api;

/**
 * A PerIntervalCounterDataRecorder provides a mechanism for recording the
 * number of occurrences of an event within a given time interval.
 */

public interface PerIntervalCounterDataRecorder extends DataRecorder
{
	/**
	 * Report a single event.
	 */
	void recordIncident();

	/**
	 * Report multiple events.
	 * <p>
	 * Calling this method is semantically equivalent to calling
	 * {@link #recordIncident()} numberOfIncidents times, but is less expensive
	 * than doing so.
	 * 
	 * @param numberOfIncidents The number of incidents to report. Must be
	 *        positive.
	 * @throws IllegalValueException if {@code numberOfIncidents} is &lt;= 0
	 */
	void recordMultipleIncidents(int numberOfIncidents) throws IllegalValueException;
}
