/*
 * Adapts the long counter recorder API onto a fluctuating long accumulator stored by
 * ADataRecorderImpl. recordCurrentValue overwrites the held value through the setter, while add
 * and subtract pass a delta so the accumulator adjusts what it already holds. Deltas are forwarded
 * unchanged, so a negative delta given to add is passed through as it is.
 */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;

final class LongCounterDataRecorderImpl extends ADataRecorderImpl implements LongCounterDataRecorder
{
	private ILongFluctuatingCounterDataAccumulator getBackingLongFluctuatingCounterDataAccumulator()
	{
		/*
		 * Essentially this is a convenience method to reduce casting throughout this
		 * implementation class.
		 */
		return (ILongFluctuatingCounterDataAccumulator) getBackingDataAccumulator();
	}

	LongCounterDataRecorderImpl(ILongFluctuatingCounterDataAccumulator backingAccumulator, MetricRecordingAdministrator metricRecordingAdministrator)
	{
		super(backingAccumulator, metricRecordingAdministrator);
	}

	@Override
	public void recordCurrentValue(long value)
	{
		getBackingLongFluctuatingCounterDataAccumulator().ILongCounterDataAccumulator_setValue(value);
	}
	
	@Override
	public void add( long delta ) {
		getBackingLongFluctuatingCounterDataAccumulator().ILongFluctuatingCounterDataAccumulator_add(delta);
	}
	
	@Override
	public void subtract(long delta) {
		getBackingLongFluctuatingCounterDataAccumulator().ILongFluctuatingCounterDataAccumulator_subtract(delta);
	}

}
