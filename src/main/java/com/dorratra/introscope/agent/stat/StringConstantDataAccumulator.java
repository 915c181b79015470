/*
 * Holds a fixed String value for one agent metric in a StringConstantGatherer built at
 * construction and handed to the superclass. The generic getValue and the typed getStringValue
 * both read it back through the superclass's getGatherer, cast to StringConstantGatherer.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.MetricTypes;
import com.dorratra.introscope.stat.gatherer.StringConstantGatherer;
import com.dorratra.util.clock.MasterClock;

//Class for accumulator that has a constant String value

final class StringConstantDataAccumulator
      extends AConstantDataAccumulator
   implements IStringConstantDataAccumulator
{
   public StringConstantDataAccumulator(AgentMetric pAttribute, String pConstantStringValue)
   {
      // Stamped with type kStringConstant and the construction-time clock reading; pAttribute's
      // own type is not used for the gatherer.
      super(pAttribute, new StringConstantGatherer(MetricTypes.kStringConstant,
                                               MasterClock.currentTimeMillis(), pConstantStringValue));
   } 

   // /////////////////////////////////////////////////////////////////////////
   // GENERAL IDATAACCUMULATOR
   // /////////////////////////////////////////////////////////////////////////

   private StringConstantGatherer getStringConstantGatherer()
   {
      return (StringConstantGatherer) getGatherer();
   }   

   public Object IConstantDataAccumulator_getValue()
   {
      // Returns the String as is, with no wrapping, whereas the long constant accumulator boxes
      // its value.
      return IStringConstantDataAccumulator_getStringValue();
   }

   // /////////////////////////////////////////////////////////////////////////
   // ISTRINGCONSTANTDATAACCUMULATOR
   // /////////////////////////////////////////////////////////////////////////

   public String IStringConstantDataAccumulator_getStringValue()
   {
      return getStringConstantGatherer().getStringValue();
   }
}
