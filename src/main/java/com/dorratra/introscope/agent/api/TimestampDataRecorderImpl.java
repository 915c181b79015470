/*
 * Records non-decreasing, non-negative millisecond timestamps into a monotonically increasing long
 * counter accumulator held by ADataRecorderImpl. It reads the stored value back through
 * getCurrentTimestamp to reject rewinds before writing the new one.
 */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.ILongMonotonicallyIncreasingCounterDataAccumulator;

final class TimestampDataRecorderImpl extends ADataRecorderImpl implements TimestampDataRecorder {

	private ILongMonotonicallyIncreasingCounterDataAccumulator getBackingLongMonotonicallyIncreasingCounterAccumulator()
	{
		return (ILongMonotonicallyIncreasingCounterDataAccumulator) getBackingDataAccumulator();
	}

	TimestampDataRecorderImpl(ILongMonotonicallyIncreasingCounterDataAccumulator backingAccumulator, MetricRecordingAdministrator metricRecordingAdministrator)
	{
		super(backingAccumulator, metricRecordingAdministrator);
	}
	
	private static final String kTimestampCannotBeNegativeMessage = "timestamp cannot be negative";

	private static final String kTimestampLessThanRecordedTimestampMessage = "timestamp is less than the currently recorded timestamp";

	/**
	 * Synchronized so the read of the stored timestamp and the set act as one step; otherwise two
	 * threads could both pass the check and store out of order. With 1000 stored, 999 throws,
	 * while 1000 and 1001 are accepted.
	 */
	@Override
	public synchronized void recordTimestamp(long timestamp) throws IllegalValueException
	{
		if (timestamp < 0) {
			throw new IllegalValueException(kTimestampCannotBeNegativeMessage);
		}
		if (timestamp < getCurrentTimestamp()) {
			throw new IllegalValueException(kTimestampLessThanRecordedTimestampMessage);
		}
		getBackingLongMonotonicallyIncreasingCounterAccumulator().ILongCounterDataAccumulator_setValue(timestamp);
	}

	private long getCurrentTimestamp()
	{
		return getBackingLongMonotonicallyIncreasingCounterAccumulator().ILongCounterDataAccumulator_getLongValue();
	}
}
