/*
 * Holds one fixed int: the constructor wraps it in an IntegerConstantGatherer typed as an integer
 * constant and stamped with the master clock time. Both getters read the value back from that
 * gatherer rather than keeping a copy here.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.MetricTypes;
import com.dorratra.introscope.stat.gatherer.IntegerConstantGatherer;
import com.dorratra.util.clock.MasterClock;

final class IntegerConstantDataAccumulator extends AConstantDataAccumulator implements IIntegerConstantDataAccumulator {

   public IntegerConstantDataAccumulator(final AgentMetric attribute, final int constantInteger) {
      super(attribute, new IntegerConstantGatherer(MetricTypes.kIntegerConstant, MasterClock.currentTimeMillis(), constantInteger));
   }

   private IntegerConstantGatherer getIntegerConstantGatherer() {
      return (IntegerConstantGatherer) getGatherer();
   }

   public Object IConstantDataAccumulator_getValue() {
      // Boxes the int so the value fits the generic Object getter.
      return new Integer(IIntegerConstantDataAccumulator_getIntegerValue());
   }

   public int IIntegerConstantDataAccumulator_getIntegerValue() {
      return getIntegerConstantGatherer().getIntValue();
   }

}
