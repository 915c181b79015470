/*
 * Accumulator that can report whether it still has data remaining.
 */
package com.dorratra.introscope.agent.stat;

public interface IDeterministicDataAccumulator extends IDataAccumulator {
   
   boolean IDeterministicDataAccumulator_hasDataRemaining();
   
}
