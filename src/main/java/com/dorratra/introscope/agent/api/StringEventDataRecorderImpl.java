/*
 * Passes each non-null string to an every-event string accumulator held by ADataRecorderImpl. Null
 * values, and any value offered while isShutoff reports true, are dropped without an exception.
 */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;

final class StringEventDataRecorderImpl extends ADataRecorderImpl implements StringEventDataRecorder {

	private IStringEveryEventDataAccumulator getBackingStringEveryEventDataAccumulator()
	{
		return (IStringEveryEventDataAccumulator) getBackingDataAccumulator();
	}

	StringEventDataRecorderImpl(IStringEveryEventDataAccumulator backingAccumulator, MetricRecordingAdministrator metricRecordingAdministrator)
	{
		super(backingAccumulator, metricRecordingAdministrator);
	}

	@Override
	public void recordDataPoint(String value)
	{
		// The null test comes first, so a null value returns before isShutoff is consulted.
		if (value != null && !isShutoff()) {
			getBackingStringEveryEventDataAccumulator().IStringEveryEventDataAccumulator_addString(value);
		}
	}
}
