/*
 * Constant accumulator whose value is also readable as a String.
 */
package com.dorratra.introscope.agent.stat;

public interface IStringConstantDataAccumulator extends IConstantDataAccumulator {

   String IStringConstantDataAccumulator_getStringValue();
   
}
