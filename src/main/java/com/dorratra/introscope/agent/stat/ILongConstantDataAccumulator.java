/*
 * Constant accumulator whose value is also readable as a primitive long.
 */
package com.dorratra.introscope.agent.stat;

public interface ILongConstantDataAccumulator extends IConstantDataAccumulator {
   long ILongConstantDataAccumulator_getLongValue();
}
