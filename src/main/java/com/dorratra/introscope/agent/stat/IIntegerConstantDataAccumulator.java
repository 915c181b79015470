/*
 * Constant accumulator whose value is also readable as a primitive int.
 */
package com.dorratra.introscope.agent.stat;

public interface IIntegerConstantDataAccumulator extends IConstantDataAccumulator {

   int IIntegerConstantDataAccumulator_getIntegerValue();
   
}
