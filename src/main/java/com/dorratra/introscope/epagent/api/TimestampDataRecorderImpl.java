/*
 * Keeps a non-decreasing timestamp in the monotonically increasing long counter accumulator given
 * at construction. Each new value is checked against the value the accumulator currently holds
 * before it is set. Text input is parsed as a long and goes through the same checks.
 */
package com.dorratra.introscope.epagent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.ILongMonotonicallyIncreasingCounterDataAccumulator;

/**
 * Implementation of the TimestampDataRecorder
 * 
 */
final class TimestampDataRecorderImpl extends ADataRecorderImpl implements
	TimestampDataRecorder {
		
	private static final String kTimestampLessThanRecordedTimestampMessage = "timestamp is less than the currently recorded timestamp";
	private static final String kTimestampCannotBeNegativeMessage = "timestamp cannot be negative";

	TimestampDataRecorderImpl(
		ILongMonotonicallyIncreasingCounterDataAccumulator backingAccumulator,
		MetricRecordingAdministrator metricRecordingAdministrator) {
		
		super(backingAccumulator, metricRecordingAdministrator);
	}

	private ILongMonotonicallyIncreasingCounterDataAccumulator getBackingLongMonotonicallyIncreasingCounterAccumulator() {
		return (ILongMonotonicallyIncreasingCounterDataAccumulator)getBackingDataAccumulator();
	}
	
	/**
	 * Synchronized so that concurrent callers on this recorder cannot both pass the comparison and
	 * then store values out of order.
	 */
	public synchronized void recordTimestamp(long value) throws IllegalValueException {
		// This check comes first, so -5 reports the negative message rather than the ordering one.
		if (value < 0) {
			throw new IllegalValueException(kTimestampCannotBeNegativeMessage);
		}

		// Equal values pass: with 1000 held, 999 throws, while 1000 or 1500 is stored.
		if (value < getCurrentTimestamp()) {
			throw new IllegalValueException(kTimestampLessThanRecordedTimestampMessage);
		}
		getBackingLongMonotonicallyIncreasingCounterAccumulator().ILongCounterDataAccumulator_setValue(value);
	}

	private long getCurrentTimestamp() {
		return getBackingLongMonotonicallyIncreasingCounterAccumulator().ILongCounterDataAccumulator_getLongValue();
	}

	public void recordValue(String stringValue) throws IllegalValueException {
		try {
			recordTimestamp(Long.parseLong(stringValue));
		} catch (NumberFormatException nfe) {
			throw new IllegalValueException(nfe.getMessage());
		} 
	}
}
