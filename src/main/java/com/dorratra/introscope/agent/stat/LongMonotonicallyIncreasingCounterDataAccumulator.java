/*
 * Maintains a long counter for one agent metric that can be set, incremented, raised by an int
 * amount or read, by forwarding each call to a LongMonotonicallyIncreasingCounterGatherer that the
 * superclass supplies per blame stack snapshot. Every operation has a form without a snapshot that
 * passes BlameStackSnapshot.kEmptyBlameStackSnapshot to the form that takes one. No direction
 * check happens here; setValue and add hand their arguments straight to the gatherer.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.LongMonotonicallyIncreasingCounterGatherer;
import com.dorratra.wilyassert.Assertion;

//Class for accumulator that has a long value that only increases

final class LongMonotonicallyIncreasingCounterDataAccumulator
      extends AChangingDataAccumulator
   implements ILongMonotonicallyIncreasingCounterDataAccumulator
{
   public LongMonotonicallyIncreasingCounterDataAccumulator(AgentMetric pAttribute)
   {
      super(pAttribute);
  
      Assertion.wilyAssert(false); //not used
   }
   
   private LongMonotonicallyIncreasingCounterGatherer getLongMonotonicallyIncreasingCounterGatherer(BlameStackSnapshot blameStack)
   {
      return (LongMonotonicallyIncreasingCounterGatherer) getUnderlyingGatherer(blameStack);
   }  

   public void ILongCounterDataAccumulator_setValue(long pValue)
   {
      ILongCounterDataAccumulator_setValue(pValue, BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }

   public void ILongMonotonicallyIncreasingCounterDataAccumulator_increment()
   {
      ILongMonotonicallyIncreasingCounterDataAccumulator_increment(BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }
   /**
    * The amount is an int rather than a long, so one call can move the counter by no more than the
    * int range; larger steps take several calls or setValue.
    */
   public void ILongMonotonicallyIncreasingCounterDataAccumulator_add(int pIntValue)
   {
      ILongMonotonicallyIncreasingCounterDataAccumulator_add(pIntValue, BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }
   public long ILongCounterDataAccumulator_getLongValue()
   {
      return ILongCounterDataAccumulator_getLongValue(BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }  

   public void ILongCounterDataAccumulator_setValue(long pValue, BlameStackSnapshot pBlameStack)
   {
      getLongMonotonicallyIncreasingCounterGatherer(pBlameStack).setValue(pValue);
   }

   public void ILongMonotonicallyIncreasingCounterDataAccumulator_increment(BlameStackSnapshot pBlameStack)
   {
      getLongMonotonicallyIncreasingCounterGatherer(pBlameStack).increment();
   }
   public void ILongMonotonicallyIncreasingCounterDataAccumulator_add(int pIntValue, BlameStackSnapshot pBlameStack)
   {  
      getLongMonotonicallyIncreasingCounterGatherer(pBlameStack).add(pIntValue);
   }
   public long ILongCounterDataAccumulator_getLongValue(BlameStackSnapshot pBlameStack)
   { 
      // Reads only the gatherer chosen for this snapshot.
      return getLongMonotonicallyIncreasingCounterGatherer(pBlameStack).getLongValue(); 
   } 
}
