/*
 * Accumulator that records single int data points, either without blame context or attributed to a
 * given blame stack snapshot.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

public interface IIntegerAggregatingDataAccumulator extends IDataAccumulator {
   
   void IIntegerAggregatingDataAccumulator_recordDataPoint(int dataPoint);
   void IIntegerAggregatingDataAccumulator_recordDataPoint(int dataPoint, BlameStackSnapshot blameStack);
   
}
