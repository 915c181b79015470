/*
 * Long-valued counterpart of the int aggregating accumulator: it records single data points,
 * optionally attributed to a blame stack snapshot.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

public interface ILongAggregatingDataAccumulator extends IDataAccumulator {
   void ILongAggregatingDataAccumulator_recordDataPoint(long dataPoint);

   void ILongAggregatingDataAccumulator_recordDataPoint(long dataPoint, BlameStackSnapshot blameStack);
}
