package com.dorratra.introscope.epagent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;

/**
 * Implementation of the IntCounterDataRecorder interface. Essentially just a wrapper
 * around an IIntegerFluctuatingCounterDataAccumulator
 */
final class IntCounterDataRecorderImpl extends ADataRecorderImpl
	implements IntCounterDataRecorder {
		
	/**
	 * 
	 * @param backingAccumulator a non null well formed IIntegerFluctuatingCounterDataAccumulator that 
	 * will actually store the data recorded through this class
	 * @param metricRecordingAdministrator a non null administrator to turn recording on and off for this recorder
	 */
	IntCounterDataRecorderImpl(
		IIntegerFluctuatingCounterDataAccumulator backingAccumulator,
		MetricRecordingAdministrator metricRecordingAdministrator) {
		
		super(backingAccumulator, metricRecordingAdministrator);
	}
	
	/**
	 * The cast holds because the constructor only accepts an
	 * IIntegerFluctuatingCounterDataAccumulator and passes it up as the backing accumulator.
	 */
	private IIntegerFluctuatingCounterDataAccumulator getBackingIntegerFluctuatingCounterDataAccumulator() {
		return (IIntegerFluctuatingCounterDataAccumulator)getBackingDataAccumulator();
	}

	/**
	 * Replaces the counter value outright, unlike add and subtract, which change it relative to
	 * its current value.
	 */
	public void recordCurrentValue(int value) {
		getBackingIntegerFluctuatingCounterDataAccumulator().IIntegerCounterDataAccumulator_setValue(value);
	}

	public void add(int delta) {
		getBackingIntegerFluctuatingCounterDataAccumulator().IIntegerFluctuatingCounterDataAccumulator_add(delta);
	}

	public void subtract(int delta) {
		getBackingIntegerFluctuatingCounterDataAccumulator().IIntegerFluctuatingCounterDataAccumulator_subtract(delta);
	}

	/**
	 * Text is parsed as a decimal int, so "12" sets the counter to 12; text that does not parse,
	 * or is outside the int range, comes back as IllegalValueException.
	 */
	public void recordValue(String stringValue) throws IllegalValueException {
		try {
			recordCurrentValue(Integer.parseInt(stringValue));
		} catch (NumberFormatException nfe) {
			throw new IllegalValueException(nfe.getMessage());
		} 
	}
}
