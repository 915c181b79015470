/*
 * Aggregating int accumulator that counts incidents, one at a time or as a batch count, with
 * optional blame stack attribution on each call.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

public interface IIntegerRateDataAccumulator extends IIntegerAggregatingDataAccumulator {

   void IIntegerRateDataAccumulator_addSingleIncident();

   void IIntegerRateDataAccumulator_addBatchIncidents(int incidentCount);
   
   void IIntegerRateDataAccumulator_addSingleIncident(BlameStackSnapshot blameStack);

   void IIntegerRateDataAccumulator_addBatchIncidents(int incidentCount, BlameStackSnapshot blameStack);
   
}
