/*
 * Passes string data points to the every-event accumulator given at construction, casting the
 * superclass's stored accumulator back on each call.
 */
package com.dorratra.introscope.epagent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;

/**
 * Implementation of the StringEventDataRecorder. Essentially just a wrapper
 * around an IStringEveryEventDataAccumulator
 */

final class StringEventDataRecorderImpl extends ADataRecorderImpl implements
		StringEventDataRecorder {
		
	StringEventDataRecorderImpl(
		IStringEveryEventDataAccumulator backingAccumulator,
		MetricRecordingAdministrator metricRecordingAdministrator) {
		
		super(backingAccumulator, metricRecordingAdministrator);
	}

	private IStringEveryEventDataAccumulator getBackingStringEveryEventDataAccumulator() {
		return (IStringEveryEventDataAccumulator)getBackingDataAccumulator();
	}
		
	public void recordDataPoint(String value) {
		// A null value is ignored without error, as is any value while isShutoff() reports true.
		if (value != null && ! isShutoff()) {
			getBackingStringEveryEventDataAccumulator().IStringEveryEventDataAccumulator_addString(value);
		}
	}

	/**
	 * Text needs no parsing, so this declares no IllegalValueException and the string is passed
	 * straight through.
	 */
	public void recordValue(String s) {
		recordDataPoint(s);
	}
}
