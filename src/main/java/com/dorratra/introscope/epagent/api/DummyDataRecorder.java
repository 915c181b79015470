package com.dorratra.introscope.epagent.api;

/**
 * instances of this class are returned if an agent is not available to 
 * create a new data recorder
 * 
 *
 */
final class DummyDataRecorder implements IntAverageDataRecorder, IntCounterDataRecorder, 
											IntRateDataRecorder, LongAverageDataRecorder, 
											LongCounterDataRecorder, StringEventDataRecorder,
											TimestampDataRecorder, PerIntervalCounterDataRecorder {

	/**
	 * Kept as given, so getMetricName returns the requested name rather than an attribute URL.
	 */
	private final String fMetricName;
	
	DummyDataRecorder (final String metricName)
	{
		this.fMetricName = metricName;
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.epagent.api.DataRecorder#getMetricName()
	 */
	public String getMetricName() {
		return this.fMetricName;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.epagent.api.DataRecorder#reinitialize()
	 */
	public void reinitialize() {
		
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.epagent.api.DataRecorder#isShutoff()
	 */
	public boolean isShutoff() {
		// Reports shutoff so callers that check before recording skip the work.
		return true;
	}

	public boolean isRemoved()
	{
		// Never removed, so the factory keeps returning this same dummy for its name.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.epagent.api.IntAverageDataRecorder#recordDataPoint(int)
	 */
	public void recordDataPoint(int dataPoint) {
		
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.epagent.api.IntCounterDataRecorder#recordCurrentValue(int)
	 */
	public void recordCurrentValue(int currentValue) {
		
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.epagent.api.IntCounterDataRecorder#add(int)
	 */
	public void add(int addend) {
		
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.epagent.api.IntCounterDataRecorder#subtract(int)
	 */
	public void subtract(int subtrahend) {
		
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.epagent.api.IntRateDataRecorder#recordIncident()
	 */
	public void recordIncident() {
		
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.epagent.api.IntRateDataRecorder#recordMultipleIncidents(int)
	 */
	public void recordMultipleIncidents(int numIncidents) {
		
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.epagent.api.LongAverageDataRecorder#recordDataPoint(long)
	 */
	public void recordDataPoint(long dataPoint) {
		
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.epagent.api.LongCounterDataRecorder#recordCurrentValue(long)
	 */
	public void recordCurrentValue(long currentValue) {
		
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.epagent.api.LongCounterDataRecorder#add(long)
	 */
	public void add(long addend) {
		
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.epagent.api.LongCounterDataRecorder#subtract(long)
	 */
	public void subtract(long subtrahend) {
		
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.epagent.api.StringEventDataRecorder#recordDataPoint(java.lang.String)
	 */
	public void recordDataPoint(String dataPoint) {
		
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.epagent.api.TimestampDataRecorder#recordTimestamp(long)
	 */
	public void recordTimestamp(long timestamp) {
		
	}

	/**
	 * Ignores the text without parsing it, so this never throws IllegalValueException, unlike
	 * agent-backed recorders.
	 */
	public void recordValue(String stringValue) {
		
	}


}
