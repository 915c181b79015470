/*
 * Int averaging accumulator built on the blame-handling base. Each data point goes to the
 * IntegerAverageGatherer selected for its blame stack snapshot, and points recorded without a
 * snapshot go to the gatherer for the empty snapshot.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IntegerAverageGatherer;
import com.dorratra.wilyassert.Assertion;

final class IntegerAverageDataAccumulator extends AChangingDataAccumulator implements IIntegerAverageDataAccumulator {

   public IntegerAverageDataAccumulator(final AgentMetric metric) {
      super(metric);
      Assertion.wilyAssert(false);
   }

   private IntegerAverageGatherer getIntegerAverageGatherer(final BlameStackSnapshot blameStack) {
      // The cast throws ClassCastException if the blame-handling gatherer returns any other
      // gatherer type for this snapshot.
      return (IntegerAverageGatherer) getUnderlyingGatherer(blameStack);
   }

   public void IIntegerAggregatingDataAccumulator_recordDataPoint(final int dataPoint) {
      IIntegerAggregatingDataAccumulator_recordDataPoint(dataPoint, BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }

   public void IIntegerAggregatingDataAccumulator_recordDataPoint(final int dataPoint, final BlameStackSnapshot blameStack) {
      getIntegerAverageGatherer(blameStack).recordOneDataPoint(dataPoint);
   }

}
