/*
 * Int counter that can move both up and down. It offers increment, decrement, add, subtract and
 * read, each declared twice: once without a blame stack snapshot and once with the snapshot whose
 * value is to change.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

public interface IIntegerFluctuatingCounterDataAccumulator extends IIntegerCounterDataAccumulator {

	// API has ability to increment, decrement, get the current latest value of and reset or start 
	// fresh with it's value.
	
	void IIntegerFluctuatingCounterDataAccumulator_increment();

	void IIntegerFluctuatingCounterDataAccumulator_decrement();

	void IIntegerFluctuatingCounterDataAccumulator_add(int delta);

	void IIntegerFluctuatingCounterDataAccumulator_subtract(int delta);

	/**
	 * Returns the current counter value; the parent counter interface declares setters only and no
	 * reader.
	 */
	int IIntegerFluctuatingCounterDataAccumulator_getIntValue();

	void IIntegerFluctuatingCounterDataAccumulator_increment(BlameStackSnapshot blameStack);

	void IIntegerFluctuatingCounterDataAccumulator_decrement(BlameStackSnapshot blameStack);

	void IIntegerFluctuatingCounterDataAccumulator_add(int delta, BlameStackSnapshot blameStack);

	void IIntegerFluctuatingCounterDataAccumulator_subtract(int delta, BlameStackSnapshot blameStack);

	int IIntegerFluctuatingCounterDataAccumulator_getIntValue(BlameStackSnapshot blameStack);
	
}
