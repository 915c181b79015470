package com.dorratra.introscope.agent.stat;

/**
 * Integer aggregating accumulator whose slice value is an average.
 */
public interface IIntegerAverageDataAccumulator extends IIntegerAggregatingDataAccumulator {

   // Averages the data points recorded in a time slice.
   
}
