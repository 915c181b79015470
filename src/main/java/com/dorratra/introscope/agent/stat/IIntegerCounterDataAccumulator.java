/*
 * Int counter accumulator whose value can be set outright, either globally or for one blame stack
 * snapshot.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

public interface IIntegerCounterDataAccumulator extends IDataAccumulator {
	
	void IIntegerCounterDataAccumulator_setValue(int value);

	void IIntegerCounterDataAccumulator_setValue(int value, BlameStackSnapshot blameStack);
	
}
