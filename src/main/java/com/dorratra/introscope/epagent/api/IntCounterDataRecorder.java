package com.dorratra.introscope.epagent.api;

/**
 * This is the fluctuating counter datarecorder interface. 
 * To record metrics of this type, use 
 * {@link DataRecorderFactory#createIntCounterDataRecorder(String)} 
 *
 */
public interface IntCounterDataRecorder extends DataRecorder {
	/**
	 * Used to record the current value of what this recorder is monitoring. 
	 * For example, this could be the current concurrent invocation count
	 * @param currentValue value to be sent to Enterprise Manager 
	 */
	public abstract void recordCurrentValue(int currentValue);
	
	/**
	 * Used to report an increment in the current value from the last reported value.
	 * This is cumulative across calls to harvest.  
	 * @param addend the value to be added to Enterprise Manager
	 */
	public abstract void add(int addend);
	
	/**
	 * Used to report a decrement in the current value from the last reported value.
	 * This is cumulative across calls to harvest.
	 * @param subtrahend  The values to be subtracted from Enterprise Manager
	 */
	public abstract void subtract(int subtrahend);
}
