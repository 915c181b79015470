package com.dorratra.introscope.epagent.api;

public interface DataRecorder {
	public abstract String getMetricName();

	public abstract void reinitialize();

	public abstract boolean isShutoff();

	/**
	 * Implementations parse the text into their own value type; text that does not parse may throw
	 * IllegalValueException.
	 */
	public abstract void recordValue(String stringValue)
			throws IllegalValueException;
	
	/**
	 * 
	 * @return <code>true</code> if the recorder's removed state is set
	 */
	boolean isRemoved();
	
}
