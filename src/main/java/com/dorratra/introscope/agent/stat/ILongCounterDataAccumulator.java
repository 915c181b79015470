/*
 * Long counter that can be set and read, either as one global value or for a given blame stack
 * snapshot.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

public interface ILongCounterDataAccumulator extends IDataAccumulator {
	
	void ILongCounterDataAccumulator_setValue(long value);
	long ILongCounterDataAccumulator_getLongValue();

	void ILongCounterDataAccumulator_setValue(long value, BlameStackSnapshot blameStack);
	long ILongCounterDataAccumulator_getLongValue(BlameStackSnapshot blameStack);
	
}
