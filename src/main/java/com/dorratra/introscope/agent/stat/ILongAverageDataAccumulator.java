package com.dorratra.introscope.agent.stat;

/**
 * Long aggregating accumulator whose slice value is an average.
 */
public interface ILongAverageDataAccumulator extends ILongAggregatingDataAccumulator {

   // Averages the data points recorded in a time slice.
   
}
