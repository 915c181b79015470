/*
 * Int-average recorder that forwards each data point to an integer-average accumulator, unless the
 * administrator reports the metric as shut off.
 */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;

final class IntAverageDataRecorderImpl
extends ADataRecorderImpl 
implements IntAverageDataRecorder
{
	IntAverageDataRecorderImpl(IIntegerAverageDataAccumulator backingAccumulator,
							   MetricRecordingAdministrator metricRecordingAdministrator)
	{
		super(backingAccumulator, metricRecordingAdministrator);
	}
	
	private IIntegerAverageDataAccumulator getBackingIntegerAverageDataAccumulator()
	{
		// The cast holds because the constructor accepts only an IIntegerAverageDataAccumulator,
		// and the base class keeps it in a final field.
		return (IIntegerAverageDataAccumulator)getBackingDataAccumulator();
	}
	
    /**
     * Records the value unless the metric is shut off.
     */
	public void recordDataPoint(int value) 
	{
		// Shutoff is checked on every call, so a change takes effect from the next point.
		if (!isShutoff()) {
			getBackingIntegerAverageDataAccumulator().IIntegerAggregatingDataAccumulator_recordDataPoint(value);
		}
	}
}
