/*
 * Forwards each long data point to the average accumulator held by ADataRecorderImpl, and skips it
 * while isShutoff reports true.
 */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;

final class LongAverageDataRecorderImpl extends ADataRecorderImpl implements LongAverageDataRecorder
{
	private ILongAverageDataAccumulator getBackingLongAverageDataAccumulator()
	{
		// The cast relies on the constructor having passed an ILongAverageDataAccumulator to the
		// base class.
		return (ILongAverageDataAccumulator) getBackingDataAccumulator();
	}

	LongAverageDataRecorderImpl(ILongAverageDataAccumulator backingAccumulator, MetricRecordingAdministrator metricRecordingAdministrator) {
		super(backingAccumulator, metricRecordingAdministrator);
	}

	@Override
	public void recordDataPoint(long value)
	{
		if (!isShutoff()) {
			getBackingLongAverageDataAccumulator().ILongAggregatingDataAccumulator_recordDataPoint(value);
		}
	}
}
