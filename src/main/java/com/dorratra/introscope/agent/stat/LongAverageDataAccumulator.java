/*
 * Passes long data points for one agent metric to a LongAverageGatherer that the superclass
 * supplies for each blame stack snapshot. The one-argument recordDataPoint forwards with
 * BlameStackSnapshot.kEmptyBlameStackSnapshot to the two-argument form.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.LongAverageGatherer;
import com.dorratra.wilyassert.Assertion;

//Class for accumulator that accepts long values invoked for actual values, to be averaged upon measurement

final class LongAverageDataAccumulator extends AChangingDataAccumulator implements ILongAverageDataAccumulator
{
   public LongAverageDataAccumulator(AgentMetric pAttribute)
   {
      super(pAttribute);
  
      Assertion.wilyAssert(false); // this is not used!
   }
   
   private LongAverageGatherer getLongAverageGatherer(BlameStackSnapshot blameStack)
   { 
      // The cast expects the superclass's gatherer for this snapshot to be a LongAverageGatherer;
      // any other type throws ClassCastException.
      return (LongAverageGatherer) getUnderlyingGatherer(blameStack);
   }  

   public void ILongAggregatingDataAccumulator_recordDataPoint(long pDataPoint)
   {
      ILongAggregatingDataAccumulator_recordDataPoint(pDataPoint, BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }
   public void ILongAggregatingDataAccumulator_recordDataPoint(long pDataPoint, BlameStackSnapshot pBlameStack)
   {
      // Each call records exactly one data point; this class keeps nothing between calls.
      getLongAverageGatherer(pBlameStack).recordOneDataPoint(pDataPoint);
   }
}
