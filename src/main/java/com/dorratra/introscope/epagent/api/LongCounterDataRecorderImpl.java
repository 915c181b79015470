package com.dorratra.introscope.epagent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;

/**
 * Implementation of the LongCounterDataRecorder interface. Essentially just a wrapper
 * around an ILongFluctuatingCounterDataAccumulator
 */
final class LongCounterDataRecorderImpl extends ADataRecorderImpl
	implements LongCounterDataRecorder {
		
	/**
	 * 
	 * @param backingAccumulator a non null well formed ILongFluctuatingCounterDataAccumulator that 
	 * will actually store the data recorded through this class
	 * @param metricRecordingAdministrator a non null administrator to turn recording on and off for this recorder
	 */
	LongCounterDataRecorderImpl(
		ILongFluctuatingCounterDataAccumulator backingAccumulator,
		MetricRecordingAdministrator metricRecordingAdministrator) {
		
		super(backingAccumulator, metricRecordingAdministrator);
	}
	
	/**
	 * The cast holds because the constructor only accepts an
	 * ILongFluctuatingCounterDataAccumulator.
	 */
	private ILongFluctuatingCounterDataAccumulator getBackingLongFluctuatingCounterDataAccumulator() {
		return (ILongFluctuatingCounterDataAccumulator)getBackingDataAccumulator();
	}

	/**
	 * Replaces the counter value outright, unlike add and subtract, which change it relative to
	 * its current value.
	 */
	public void recordCurrentValue(long value) {
		getBackingLongFluctuatingCounterDataAccumulator().ILongCounterDataAccumulator_setValue(value);
	}

	public void add(long delta) {
		getBackingLongFluctuatingCounterDataAccumulator().ILongFluctuatingCounterDataAccumulator_add(delta);
	}

	public void subtract(long delta) {
		getBackingLongFluctuatingCounterDataAccumulator().ILongFluctuatingCounterDataAccumulator_subtract(delta);
	}

	/**
	 * Text is parsed as a decimal long, so "42" sets the counter to 42; text that does not parse,
	 * or is outside the long range, comes back as IllegalValueException.
	 */
	public void recordValue(String stringValue) throws IllegalValueException {
		try {
			recordCurrentValue(Long.parseLong(stringValue));
		} catch (NumberFormatException nfe) {
			throw new IllegalValueException(nfe.getMessage());
		} 
	}
}
