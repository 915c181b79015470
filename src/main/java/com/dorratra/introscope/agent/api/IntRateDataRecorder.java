package com.dorratra.introscope.agent.api;

/**
 * An IntRateDataRecorder reports the rate of incidents of some activity. The
 * rate of incidents is measured based on the activity during the last ticker
 * roll.
 * <p>
 * For example, if you call {@link #recordIncident()} 4 times between the 4.00
 * <sup>th</sup> and 5.00
 * <sup>th</sup> seconds of the current minute, and another four times between
 * the 5.00
 * <sup>th</sup> and 6.00
 * <sup>th</sup> seconds of the current minute, then the recorder will always
 * report a rate of incidents of 4, from the end of the 5 <sup>th</sup> second
 * until the end of the 6 <sup>th</sup> second.
 * 
 */
public interface IntRateDataRecorder extends DataRecorder
{
	/**
	 * Report a single incident of some activity.
	 */
	void recordIncident();

	/**
	 * Report multiple incidents of some activity.
	 * <p>
	 * Calling this method is semantically equivalent to calling
	 * {@link #recordIncident()} numberOfIncidents times, but is less expensive
	 * than doing so.
	 * 
	 * @param numberOfIncidents the number of incidents to report. Must be
	 *        positive.
	 * @throws IllegalValueException if {@code numberOfIncidents} is &lt;= 0
	 */
	void recordMultipleIncidents(int numberOfIncidents) throws IllegalValueException;
}
