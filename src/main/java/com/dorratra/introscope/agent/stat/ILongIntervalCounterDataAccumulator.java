/*
 * Aggregating long accumulator that counts incidents singly or in batches with long counts, each
 * optionally attributed to a blame stack snapshot.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

public interface ILongIntervalCounterDataAccumulator extends ILongAggregatingDataAccumulator {

   void ILongIntervalCounterDataAccumulator_addSingleIncident();

   void ILongIntervalCounterDataAccumulator_addBatchIncidents(long incidentCount);
   
   void ILongIntervalCounterDataAccumulator_addSingleIncident(BlameStackSnapshot blameStack);

   void ILongIntervalCounterDataAccumulator_addBatchIncidents(long incidentCount, BlameStackSnapshot blameStack);

}
