/*
 * Keeps a long counter for one agent metric that callers can set, raise, lower or read, by
 * forwarding every call to a LongFluctuatingCounterGatherer the superclass supplies per blame
 * stack snapshot. Each operation comes in a pair: the form without a snapshot passes
 * BlameStackSnapshot.kEmptyBlameStackSnapshot to the form that takes one, and only that form
 * reaches the gatherer. The class holds no state itself, so any ordering or concurrency rules for
 * the counter rest with the gatherer and superclass.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.LongFluctuatingCounterGatherer;
import com.dorratra.wilyassert.Assertion;

//Class for accumulator that has long value that can change up or down

final class LongFluctuatingCounterDataAccumulator
      extends AChangingDataAccumulator
   implements ILongFluctuatingCounterDataAccumulator
{
   public LongFluctuatingCounterDataAccumulator(AgentMetric pAttribute)
   {
      super(pAttribute);
  
      Assertion.wilyAssert(false); //not used
   }
   
   private LongFluctuatingCounterGatherer getLongFluctuatingCounterGatherer(BlameStackSnapshot blameStack)
   { 
      // The gatherer is fetched from the superclass on every call using the snapshot passed in; a
      // gatherer of another type throws ClassCastException on this cast.
      return (LongFluctuatingCounterGatherer) getUnderlyingGatherer(blameStack);
   }  

   public void ILongCounterDataAccumulator_setValue(long pValue)
   {
      ILongCounterDataAccumulator_setValue(pValue, BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }
   public void ILongCounterDataAccumulator_setValue(long pValue, BlameStackSnapshot pBlameStack)
   {
      getLongFluctuatingCounterGatherer(pBlameStack).setValue(pValue);
   }  

   public void ILongFluctuatingCounterDataAccumulator_increment()
   {
      ILongFluctuatingCounterDataAccumulator_increment(BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }
   public void ILongFluctuatingCounterDataAccumulator_decrement()
   {
      ILongFluctuatingCounterDataAccumulator_decrement(BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }
   public void ILongFluctuatingCounterDataAccumulator_add(long pLongValue)
   {
      ILongFluctuatingCounterDataAccumulator_add(pLongValue, BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }
   public void ILongFluctuatingCounterDataAccumulator_subtract(long pLongValue)
   {
      ILongFluctuatingCounterDataAccumulator_subtract(pLongValue, BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }
   public long ILongCounterDataAccumulator_getLongValue()
   {
      // Reads through the empty snapshot, so it returns the value of the single gatherer that
      // snapshot selects.
      return ILongCounterDataAccumulator_getLongValue(BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }  

   public void ILongFluctuatingCounterDataAccumulator_increment(BlameStackSnapshot pBlameStack)
   {
      getLongFluctuatingCounterGatherer(pBlameStack).increment();
   }
   public void ILongFluctuatingCounterDataAccumulator_decrement(BlameStackSnapshot pBlameStack)
   {
      getLongFluctuatingCounterGatherer(pBlameStack).decrement();
   } 
   public void ILongFluctuatingCounterDataAccumulator_add(long pLongValue, BlameStackSnapshot pBlameStack)
   {  
      // add and subtract pass any long through unchanged; sign handling and overflow behaviour
      // belong to the gatherer.
      getLongFluctuatingCounterGatherer(pBlameStack).add(pLongValue);
   }
   public void ILongFluctuatingCounterDataAccumulator_subtract(long pLongValue, BlameStackSnapshot pBlameStack)
   {
      getLongFluctuatingCounterGatherer(pBlameStack).subtract(pLongValue);
   } 
   public long ILongCounterDataAccumulator_getLongValue(BlameStackSnapshot pBlameStack)
   { 
      return getLongFluctuatingCounterGatherer(pBlameStack).getLongValue(); 
   } 
}
