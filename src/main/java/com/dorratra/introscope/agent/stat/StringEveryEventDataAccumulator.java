/*
 * Collects String events for one agent metric: each addString call goes to a
 * StringEveryEventGatherer that the constructor creates and the superclass holds.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.gatherer.StringEveryEventGatherer;
import com.dorratra.util.clock.MasterClock;

//Class for accumulator that tracks every String value recorded during the period

final class StringEveryEventDataAccumulator
      extends ADataAccumulator
   implements IStringEveryEventDataAccumulator
{
   public StringEveryEventDataAccumulator(AgentMetric pAttribute)
   {
      // Unlike the constant accumulators, the gatherer takes its type from
      // pAttribute.getAttributeType(), and it is created once here rather than fetched per blame
      // stack snapshot.
      super(pAttribute, new StringEveryEventGatherer(pAttribute.getAttributeType(),
                                                 MasterClock.currentTimeMillis()));
   }   

   private StringEveryEventGatherer getStringEveryEventGatherer()
   {
      return (StringEveryEventGatherer) getGatherer();
   }   

   // /////////////////////////////////////////////////////////////////////////
   // ISTRINGEVERYEVENTDATAACCUMULATOR
   // /////////////////////////////////////////////////////////////////////////

   public void IStringEveryEventDataAccumulator_addString(String pString)
   {
      getStringEveryEventGatherer().addString(pString);
   }
}
