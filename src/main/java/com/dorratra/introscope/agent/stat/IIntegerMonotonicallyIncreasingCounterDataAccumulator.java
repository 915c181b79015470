/*
 * Int counter with upward steps only, increment and add, plus the inherited setValue; each has a
 * variant that takes a blame stack snapshot. No read method is declared here.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

public interface IIntegerMonotonicallyIncreasingCounterDataAccumulator extends IIntegerCounterDataAccumulator {

	// API has ability to increment, add to, and set its value.
	
	void IIntegerMonotonicallyIncreasingCounterDataAccumulator_increment();

	void IIntegerMonotonicallyIncreasingCounterDataAccumulator_add(int delta);

	void IIntegerMonotonicallyIncreasingCounterDataAccumulator_increment(BlameStackSnapshot blameStack);

	void IIntegerMonotonicallyIncreasingCounterDataAccumulator_add(int delta, BlameStackSnapshot blameStack);
	
}
