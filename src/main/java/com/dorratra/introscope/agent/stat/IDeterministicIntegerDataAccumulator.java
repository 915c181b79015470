/*
 * Deterministic accumulator that takes its integer values as whole arrays.
 */
package com.dorratra.introscope.agent.stat;

public interface IDeterministicIntegerDataAccumulator extends IDeterministicDataAccumulator {
   
   void IDeterministicIntegerDataAccumulator_addValues(int[] values);
   
}
