/*
 * Int counter that moves upward through increment and add, with setValue for direct assignment,
 * routed per blame stack snapshot. Methods without a snapshot pass the empty snapshot to their
 * twins. Each twin fetches that snapshot's IntegerMonotonicallyIncreasingCounterGatherer through
 * the blame-handling base and applies one operation to it.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IntegerMonotonicallyIncreasingCounterGatherer;
import com.dorratra.wilyassert.Assertion;

final class IntegerMonotonicallyIncreasingCounterDataAccumulator extends AChangingDataAccumulator implements IIntegerMonotonicallyIncreasingCounterDataAccumulator {

   public IntegerMonotonicallyIncreasingCounterDataAccumulator(final AgentMetric metric) {
      super(metric);
      Assertion.wilyAssert(false);
   }

   private IntegerMonotonicallyIncreasingCounterGatherer getIntegerMonotonicallyIncreasingCounterGatherer(final BlameStackSnapshot blameStack) {
      // The cast throws ClassCastException if the blame-handling gatherer supplies a different
      // gatherer type for the snapshot.
      return (IntegerMonotonicallyIncreasingCounterGatherer) getUnderlyingGatherer(blameStack);
   }

   public void IIntegerCounterDataAccumulator_setValue(final int value) {
      // setValue comes from the parent counter interface, so it uses the same empty-snapshot
      // forwarding as increment and add.
      IIntegerCounterDataAccumulator_setValue(value, BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }

   public void IIntegerMonotonicallyIncreasingCounterDataAccumulator_increment() {
      IIntegerMonotonicallyIncreasingCounterDataAccumulator_increment(BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }

   public void IIntegerMonotonicallyIncreasingCounterDataAccumulator_add(final int delta) {
      IIntegerMonotonicallyIncreasingCounterDataAccumulator_add(delta, BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }

   public void IIntegerCounterDataAccumulator_setValue(final int value, final BlameStackSnapshot blameStack) {
      // The value is passed through unchanged; this class applies no check of its own against
      // lowering the counter.
      getIntegerMonotonicallyIncreasingCounterGatherer(blameStack).setValue(value);
   }

   public void IIntegerMonotonicallyIncreasingCounterDataAccumulator_increment(final BlameStackSnapshot blameStack) {
      getIntegerMonotonicallyIncreasingCounterGatherer(blameStack).increment();
   }

   public void IIntegerMonotonicallyIncreasingCounterDataAccumulator_add(final int delta, final BlameStackSnapshot blameStack) {
      getIntegerMonotonicallyIncreasingCounterGatherer(blameStack).add(delta);
   }

}
