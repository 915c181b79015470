/*
 * Adapts the integer counter recorder API onto a fluctuating integer accumulator held by the
 * ADataRecorderImpl base class. Each call fetches that accumulator, narrows it to the integer
 * fluctuating type, and forwards the value or delta unchanged: recordCurrentValue goes to the
 * setter, while add and subtract adjust what the accumulator already holds.
 */
package com.dorratra.introscope.agent.api;

import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;

final class IntCounterDataRecorderImpl extends ADataRecorderImpl implements IntCounterDataRecorder
{
	/**
	 * The cast relies on the constructor having handed the base class an
	 * IIntegerFluctuatingCounterDataAccumulator.
	 */
	private IIntegerFluctuatingCounterDataAccumulator getBackingIntegerFluctuatingCounterDataAccumulator()
	{
		/*
		 * Essentially this is a convenience method to reduce casting throughout this
		 * implementation class.
		 */
		return (IIntegerFluctuatingCounterDataAccumulator) getBackingDataAccumulator();
	}

	IntCounterDataRecorderImpl(IIntegerFluctuatingCounterDataAccumulator backingAccumulator, MetricRecordingAdministrator metricRecordingAdministrator)
	{
		super(backingAccumulator, metricRecordingAdministrator);
	}

	@Override
	public void recordCurrentValue(int value)
	{
		getBackingIntegerFluctuatingCounterDataAccumulator().IIntegerCounterDataAccumulator_setValue(value);
	}
	
	@Override
	public void add(int delta) {
		getBackingIntegerFluctuatingCounterDataAccumulator().IIntegerFluctuatingCounterDataAccumulator_add(delta);
	}
	
	@Override
	public void subtract(int delta) {
		getBackingIntegerFluctuatingCounterDataAccumulator().IIntegerFluctuatingCounterDataAccumulator_subtract(delta);
	}
}
