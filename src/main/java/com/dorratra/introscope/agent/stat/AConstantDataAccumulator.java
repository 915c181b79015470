/*
 * Base for accumulators that hold a fixed value: it reports itself constant, and subclasses cannot
 * override that. It reports new data for every time-slice count without asking its gatherer.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.gatherer.IGatherer;

abstract class AConstantDataAccumulator extends ADataAccumulator {

   public AConstantDataAccumulator(final AgentMetric attribute, final IGatherer gatherer) {
      super(attribute, gatherer);
   }

   public final boolean IDataAccumulator_isConstant() {
      return true;
   }

   public boolean IDataAccumulator_hasNewData(final int timeslices) {
      return true;
   }

}
