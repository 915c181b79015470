/*
 * Base for accumulators whose values change over time: it installs a BlameHandlingGatherer built
 * from the metric's attribute type, and subclasses send each update through getUnderlyingGatherer
 * to the gatherer for that blame stack snapshot.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.BlameHandlingGatherer;
import com.dorratra.introscope.stat.gatherer.IGatherer;

abstract class AChangingDataAccumulator extends ADataAccumulator {

   public AChangingDataAccumulator(final AgentMetric metric) {
      super(metric, new BlameHandlingGatherer(metric.getAttributeType(), metric));
   }

   private BlameHandlingGatherer getBlameHandlingGatherer() {
      // The cast holds because the final gatherer field is set only by this class's constructor.
      return (BlameHandlingGatherer) getGatherer();
   }

   protected final IGatherer getUnderlyingGatherer(final BlameStackSnapshot blameStack) {
      return getBlameHandlingGatherer().getGathererForBlameStackSnapshot(blameStack);
   }

}
