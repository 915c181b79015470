/*
 * Records rate-style integer measurements for one agent metric by forwarding each call to a
 * RateGatherer taken from the superclass's getUnderlyingGatherer for a given blame stack snapshot.
 * Each operation comes as a pair: the form without a snapshot passes
 * BlameStackSnapshot.kEmptyBlameStackSnapshot to the form that takes one, and only that form
 * reaches the gatherer.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.RateGatherer;
import com.dorratra.wilyassert.Assertion;

//Class for accumulator that accepts integer values invoked to indicate a measured amount (not to add to a value)

final class IntegerRateDataAccumulator
      extends AChangingDataAccumulator
   implements IIntegerRateDataAccumulator
{
   public IntegerRateDataAccumulator(AgentMetric pAttribute)
   {
      super(pAttribute);
  
      Assertion.wilyAssert(false); //not used
   }

   /**
    * The gatherer is fetched from the superclass on every call using the given snapshot; a
    * gatherer of another type throws ClassCastException on this cast.
    */
   private RateGatherer getRateGatherer(BlameStackSnapshot blameStack)
   {
      return (RateGatherer) getUnderlyingGatherer(blameStack);
   }  

   public void IIntegerRateDataAccumulator_addSingleIncident()
   {
      IIntegerRateDataAccumulator_addSingleIncident(BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }   

   public void IIntegerRateDataAccumulator_addBatchIncidents(int pIncidentCount)
   {
      IIntegerRateDataAccumulator_addBatchIncidents(pIncidentCount, BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }   

   public void IIntegerAggregatingDataAccumulator_recordDataPoint(int pDataPoint)
   {
      IIntegerAggregatingDataAccumulator_recordDataPoint(pDataPoint, BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }

   public void IIntegerRateDataAccumulator_addSingleIncident(BlameStackSnapshot pBlameStack)
   {
      getRateGatherer(pBlameStack).addSingleIncident();
   }   

   public void IIntegerRateDataAccumulator_addBatchIncidents(int pIncidentCount, BlameStackSnapshot pBlameStack)
   {
      getRateGatherer(pBlameStack).addBatchIncidents(pIncidentCount);
   }   

   public void IIntegerAggregatingDataAccumulator_recordDataPoint(int pDataPoint, BlameStackSnapshot pBlameStack)
   {
      // A data point is treated as a batch count, so recordDataPoint(5) has the same effect on the
      // gatherer as addBatchIncidents(5).
      getRateGatherer(pBlameStack).addBatchIncidents(pDataPoint);
   }
}
