/*
 * Long counter that can rise and fall through increment, decrement, add and subtract, each in a
 * global form and a blame-stack form; setting and reading come from the parent interface.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

public interface ILongFluctuatingCounterDataAccumulator extends ILongCounterDataAccumulator {

	// API has ability to increment, decrement, and reset or start fresh with its value.
	
	void ILongFluctuatingCounterDataAccumulator_increment();

	void ILongFluctuatingCounterDataAccumulator_decrement();

	/**
	 * Deltas are long here, matching the width of the counter.
	 */
	void ILongFluctuatingCounterDataAccumulator_add(long delta);

	void ILongFluctuatingCounterDataAccumulator_subtract(long delta);

	void ILongFluctuatingCounterDataAccumulator_increment(BlameStackSnapshot blameStack);

	void ILongFluctuatingCounterDataAccumulator_decrement(BlameStackSnapshot blameStack);

	void ILongFluctuatingCounterDataAccumulator_add(long delta, BlameStackSnapshot blameStack);

	void ILongFluctuatingCounterDataAccumulator_subtract(long delta, BlameStackSnapshot blameStack);
	
}
