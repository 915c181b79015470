package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * Long counter meant only to grow.
 */
public interface ILongMonotonicallyIncreasingCounterDataAccumulator extends ILongCounterDataAccumulator {

	// API has ability to increment, add to, get and set its value.
	
	void ILongMonotonicallyIncreasingCounterDataAccumulator_increment();

	/**
	 * The delta is an int even though the counter holds a long.
	 */
	void ILongMonotonicallyIncreasingCounterDataAccumulator_add(int delta);

	/**
	 * Overloads below act on the given blame stack.
	 */
	void ILongMonotonicallyIncreasingCounterDataAccumulator_increment(BlameStackSnapshot blameStack);

	void ILongMonotonicallyIncreasingCounterDataAccumulator_add(int delta, BlameStackSnapshot blameStack);
	
}
