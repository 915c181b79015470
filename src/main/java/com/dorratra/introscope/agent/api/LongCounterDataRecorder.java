package com.dorratra.introscope.agent.api;

/**
 * This interface provides an API for recording domain-specific counter data
 * points.
 */
public interface LongCounterDataRecorder extends DataRecorder
{
	/**
	 * Report a value, analogous to measurements.
	 * <p>
	 * 
	 * @param value The number of resources, objects, etc. that are alive at the
	 *            time this method is called.
	 */
	void recordCurrentValue(long value);
	
	/**
	 * Adds a given value to the current value
	 * @param value
	 */
	public abstract void add(long value);
	
	/**
	 * Subtracts a given value from the current value
	 * @param value
	 */
	public abstract void subtract(long value);
}
