/*
 * Accumulator fed explicit batches of integer values: it builds a DeterministicIntegerGatherer
 * stamped with the master clock time at construction, and forwards both addValues and the
 * remaining-data query to it.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.gatherer.DeterministicIntegerGatherer;
import com.dorratra.util.clock.MasterClock;

public final class DeterministicIntegerDataAccumulator extends ADataAccumulator implements IDeterministicIntegerDataAccumulator {

   public DeterministicIntegerDataAccumulator(final AgentMetric attribute) {
      super(attribute, new DeterministicIntegerGatherer(attribute.getAttributeType(), MasterClock.currentTimeMillis()));
   }

   private DeterministicIntegerGatherer getDeterministicIntegerGatherer() {
      // The cast holds because the final gatherer field is set only by this class's constructor.
      return (DeterministicIntegerGatherer) getGatherer();
   }

   public boolean IDeterministicDataAccumulator_hasDataRemaining() {
      return getDeterministicIntegerGatherer().hasDataRemaining();
   }

   public void IDeterministicIntegerDataAccumulator_addValues(final int[] values) {
      getDeterministicIntegerGatherer().addValues(values);
   }

}
