package com.dorratra.introscope.epagent.api;

/**
 * Record a changing long counter value at a monitored instance of time.
 * The accumulator will track the last recorded data point at each periodic 
 * data generation interval
 */
public interface LongCounterDataRecorder extends DataRecorder {

	/**
	 * Record the current counter data value. 
	 * @param value the current value of the counter
	 */
	void recordCurrentValue(long value);
	
	/**
	 * Add to the current counter value. Any subsequent invocations of
	 * this method will continue to add to the value. If only the absolute
	 * value of the counter is desired, use recordCurrentValue()
	 * @param value delta value to add
	 */
	void add(long value);

	/**
	 * Subtract from the current value. Any subsequent invocations of this
	 * method will continue subtract from the value. If only the absolute value
	 * of the counter is desired, use recordCurrentValue()
	 * @param value delta value to subtract
	 */
	void subtract(long value);
	
}
