/*
 * Holds a fixed long value for one agent metric inside a LongConstantGatherer built at
 * construction and passed to the superclass. Reads go through the superclass's getGatherer, cast
 * back to LongConstantGatherer, and the generic getValue boxes the long that the typed getter
 * returns.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.MetricTypes;
import com.dorratra.introscope.stat.gatherer.LongConstantGatherer;
import com.dorratra.util.clock.MasterClock;

//Class for accumulator that has a constant long value

final class LongConstantDataAccumulator extends AConstantDataAccumulator implements ILongConstantDataAccumulator
{
   public LongConstantDataAccumulator(AgentMetric pAttribute, long pConstantLongValue)
   {
      // The gatherer is stamped with the metric type kLongConstant and the clock time at
      // construction, not with the type from pAttribute.
      super(pAttribute, new LongConstantGatherer(MetricTypes.kLongConstant,
                                             MasterClock.currentTimeMillis(), pConstantLongValue));  
   } 

   // /////////////////////////////////////////////////////////////////////////
   // GENERAL IDATAACCUMULATOR
   // /////////////////////////////////////////////////////////////////////////
   
   private LongConstantGatherer getLongConstantGatherer()
   {
      return (LongConstantGatherer) getGatherer();
   }  

   public Object IConstantDataAccumulator_getValue()
   {
      // Boxes into a new Long on each call, so two calls return distinct objects with equal
      // values.
      return new Long(ILongConstantDataAccumulator_getLongValue());
   }

   // /////////////////////////////////////////////////////////////////////////
   // ILONGCONSTANTDATAACCUMULATOR
   // /////////////////////////////////////////////////////////////////////////

   public long ILongConstantDataAccumulator_getLongValue()
   {
      return getLongConstantGatherer().getLongValue();
   }
}
