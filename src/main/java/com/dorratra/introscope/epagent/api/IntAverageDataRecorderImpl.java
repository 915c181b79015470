/*
 * Integer average recorder: each data point, given as an int or parsed from text, goes to the
 * backing integer average accumulator, but only while the administrator does not report the metric
 * shut off.
 */
package com.dorratra.introscope.epagent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;

/**
 * @see DataRecorderFactory#createIntAverageDataRecorder
 *
 */
final class IntAverageDataRecorderImpl extends ADataRecorderImpl
		implements IntAverageDataRecorder {

	IntAverageDataRecorderImpl(IIntegerAverageDataAccumulator backingAccumulator,
			MetricRecordingAdministrator metricRecordingAdministrator) {
		super(backingAccumulator, metricRecordingAdministrator);
	}

	private IIntegerAverageDataAccumulator getBackingIntegerAverageDataAccumulator () {
		// The cast holds because the only constructor accepts an IIntegerAverageDataAccumulator.
		return (IIntegerAverageDataAccumulator) this.getBackingDataAccumulator ();
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.epagent.api.IntAverageDataRecorder#recordDataPoint(int)
	 */
	public void recordDataPoint (final int dataPoint)
	{
		// Checked on every call; a point recorded while the metric is shut off is discarded.
		if (!this.isShutoff ()) {
			this.getBackingIntegerAverageDataAccumulator ().IIntegerAggregatingDataAccumulator_recordDataPoint (dataPoint);
		}
	}

	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.epagent.api.DataRecorder#recordValue(java.lang.String)
	 */
	public void recordValue(String stringValue) throws IllegalValueException {
		try {
			// A parse failure such as "12.5" or null becomes IllegalValueException with the same
			// message, while "42" is recorded as 42.
			this.recordDataPoint (Integer.parseInt (stringValue));
		}
		catch (NumberFormatException nfe) {
			throw new IllegalValueException (nfe.getMessage ());
		}
	}

}
