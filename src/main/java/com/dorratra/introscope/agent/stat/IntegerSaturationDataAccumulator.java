/*
 * Feeds integer values for one agent metric to an IntegerMaxGatherer that the superclass supplies
 * for each blame stack snapshot. The setValue form without a snapshot forwards with
 * BlameStackSnapshot.kEmptyBlameStackSnapshot, so both forms end in the same gatherer call.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IntegerMaxGatherer;
import com.dorratra.wilyassert.Assertion;

final class IntegerSaturationDataAccumulator extends AChangingDataAccumulator implements IIntegerSaturationDataAccumulator
{

   public IntegerSaturationDataAccumulator(AgentMetric pAttribute)
   {
      super(pAttribute);
  
      Assertion.wilyAssert(false); //not used
   }

   private IntegerMaxGatherer getGatherer(BlameStackSnapshot blameStack)
   {
      return (IntegerMaxGatherer) getUnderlyingGatherer(blameStack);
   }


   // /////////////////////////////////////////////////////////////////////////
   // IIntegerCounterDataAccumulator
   // /////////////////////////////////////////////////////////////////////////

   public void IIntegerCounterDataAccumulator_setValue(int pValue)
   {
      IIntegerCounterDataAccumulator_setValue(pValue, BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }

   public void IIntegerCounterDataAccumulator_setValue(int pValue, BlameStackSnapshot pBlameStack)
   {
      // Despite the setter name, the value goes to the gatherer through recordOneDataPoint, so how
      // repeated values combine is decided by the gatherer.
      getGatherer(pBlameStack).recordOneDataPoint(pValue);
   }
}
