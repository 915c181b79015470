/*
 * Counts incidents for one agent metric by forwarding calls to an IntervalCounterGatherer that the
 * superclass supplies for each blame stack snapshot. Each operation has a form without a snapshot
 * that passes BlameStackSnapshot.kEmptyBlameStackSnapshot on to the form that takes one.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IntervalCounterGatherer;
import com.dorratra.wilyassert.Assertion;

//Class for accumulator that accepts long values invoked to indicate a measured amount (not to add to a value)

final class LongIntervalCounterDataAccumulator
      extends AChangingDataAccumulator
   implements ILongIntervalCounterDataAccumulator
{
   public LongIntervalCounterDataAccumulator(AgentMetric pAttribute)
   {
      super(pAttribute);
  
       Assertion.wilyAssert(false); //not used
   }
   
   private IntervalCounterGatherer getIntervalCounterGatherer(BlameStackSnapshot blameStack)
   { 
      // Fetches the gatherer on every call; if the superclass supplies another type, this cast
      // throws ClassCastException.
      return (IntervalCounterGatherer) getUnderlyingGatherer(blameStack);
   }  

   public void ILongIntervalCounterDataAccumulator_addSingleIncident()
   {
      ILongIntervalCounterDataAccumulator_addSingleIncident(BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }   
   public void ILongIntervalCounterDataAccumulator_addBatchIncidents(long pIncidentCount)
   {
      ILongIntervalCounterDataAccumulator_addBatchIncidents(pIncidentCount, BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }   
   public void ILongAggregatingDataAccumulator_recordDataPoint(long pDataPoint)
   {
      ILongAggregatingDataAccumulator_recordDataPoint(pDataPoint, BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }   

   public void ILongIntervalCounterDataAccumulator_addSingleIncident(BlameStackSnapshot pBlameStack)
   {  
      getIntervalCounterGatherer(pBlameStack).addSingleIncident();
   }   
   public void ILongIntervalCounterDataAccumulator_addBatchIncidents(long pIncidentCount, BlameStackSnapshot pBlameStack)
   {
      getIntervalCounterGatherer(pBlameStack).addBatchIncidents(pIncidentCount);
   }   
   public void ILongAggregatingDataAccumulator_recordDataPoint(long pDataPoint, BlameStackSnapshot pBlameStack)
   {
      // A recorded data point is counted as that many incidents: recordDataPoint(3) and
      // addBatchIncidents(3) make the same gatherer call, with the long passed through unchanged.
      getIntervalCounterGatherer(pBlameStack).addBatchIncidents(pDataPoint);
   }
}
