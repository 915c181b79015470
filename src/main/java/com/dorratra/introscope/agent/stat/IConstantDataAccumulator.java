/*
 * Accumulator whose fixed value is read back as a plain Object.
 */
package com.dorratra.introscope.agent.stat;

public interface IConstantDataAccumulator extends IDataAccumulator {

   Object IConstantDataAccumulator_getValue();
   
}
