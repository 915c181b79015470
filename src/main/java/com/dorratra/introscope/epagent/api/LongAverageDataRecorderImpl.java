/*
 * Feeds long data points into the average accumulator given at construction, casting the
 * superclass's stored accumulator back on each call. Points are dropped while isShutoff() reports
 * true.
 */
package com.dorratra.introscope.epagent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;

/**
 * Implementation class of the LongAverageDataRecorder. Essentially just a wrapper
 * around an ILongAverageDataAccumulator
 */
final class LongAverageDataRecorderImpl extends ADataRecorderImpl implements
	LongAverageDataRecorder {
		
	LongAverageDataRecorderImpl(
		ILongAverageDataAccumulator ILongAggregatingDataAccumulator,
		MetricRecordingAdministrator metricRecordingAdministrator) {
		
		super(ILongAggregatingDataAccumulator, metricRecordingAdministrator);
	}

	private ILongAverageDataAccumulator getBackingLongAverageDataAccumulator() {
		return (ILongAverageDataAccumulator)getBackingDataAccumulator();
	}
		
	public void recordDataPoint(long value) {
		if (! isShutoff()) {
			getBackingLongAverageDataAccumulator().ILongAggregatingDataAccumulator_recordDataPoint(value);
		}
	}
	
	public void recordValue(String s) throws IllegalValueException {
		// Text is parsed as a long, so "42" records 42 while "4.2" or "abc" becomes an
		// IllegalValueException carrying the parser's message.
		try {
			recordDataPoint(Long.parseLong(s));
		} catch (NumberFormatException nfe) {
			throw new IllegalValueException(nfe.getMessage());
		}
	}
}
