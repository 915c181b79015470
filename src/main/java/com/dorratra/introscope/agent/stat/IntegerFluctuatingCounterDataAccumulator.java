/*
 * Int counter that can go up and down, routed per blame stack snapshot. Each method without a
 * snapshot forwards to its twin with the empty snapshot. Each twin looks up that snapshot's
 * IntegerFluctuatingCounterGatherer through the blame-handling base and applies the change there.
 * So a value set or read without a snapshot is the one held for the empty snapshot.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IntegerFluctuatingCounterGatherer;
import com.dorratra.wilyassert.Assertion;

final class IntegerFluctuatingCounterDataAccumulator extends AChangingDataAccumulator implements IIntegerFluctuatingCounterDataAccumulator {

   public IntegerFluctuatingCounterDataAccumulator(final AgentMetric metric) {
      super(metric);
      Assertion.wilyAssert(false);
   }

   private IntegerFluctuatingCounterGatherer getIntegerFluctuatingCounterGatherer(final BlameStackSnapshot blameStack) {
      // The cast throws ClassCastException if the blame-handling gatherer returns any other
      // gatherer type for the snapshot.
      return (IntegerFluctuatingCounterGatherer) getUnderlyingGatherer(blameStack);
   }

   public void IIntegerCounterDataAccumulator_setValue(final int value) {
      // Example: setValue(5) followed by getIntValue() both pass kEmptyBlameStackSnapshot, so both
      // address the gatherer for the same snapshot.
      IIntegerCounterDataAccumulator_setValue(value, BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }

   public void IIntegerFluctuatingCounterDataAccumulator_increment() {
      IIntegerFluctuatingCounterDataAccumulator_increment(BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }

   public void IIntegerFluctuatingCounterDataAccumulator_decrement() {
      IIntegerFluctuatingCounterDataAccumulator_decrement(BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }

   public void IIntegerFluctuatingCounterDataAccumulator_add(final int delta) {
      IIntegerFluctuatingCounterDataAccumulator_add(delta, BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }

   public void IIntegerFluctuatingCounterDataAccumulator_subtract(final int delta) {
      IIntegerFluctuatingCounterDataAccumulator_subtract(delta, BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }

   public int IIntegerFluctuatingCounterDataAccumulator_getIntValue() {
      // Reads through the same empty-snapshot lookup that the writes without a snapshot use.
      return IIntegerFluctuatingCounterDataAccumulator_getIntValue(BlameStackSnapshot.kEmptyBlameStackSnapshot);
   }

   /**
    * Every method below that takes a snapshot follows this pattern: fetch the snapshot's gatherer,
    * then apply one operation to it. The lookup runs on each call, and this class caches no
    * gatherer.
    */
   public void IIntegerCounterDataAccumulator_setValue(final int value, final BlameStackSnapshot blameStack) {
      getIntegerFluctuatingCounterGatherer(blameStack).setValue(value);
   }

   public void IIntegerFluctuatingCounterDataAccumulator_increment(final BlameStackSnapshot blameStack) {
      getIntegerFluctuatingCounterGatherer(blameStack).increment();
   }

   public void IIntegerFluctuatingCounterDataAccumulator_decrement(final BlameStackSnapshot blameStack) {
      getIntegerFluctuatingCounterGatherer(blameStack).decrement();
   }

   public void IIntegerFluctuatingCounterDataAccumulator_add(final int delta, final BlameStackSnapshot blameStack) {
      getIntegerFluctuatingCounterGatherer(blameStack).add(delta);
   }

   public void IIntegerFluctuatingCounterDataAccumulator_subtract(final int delta, final BlameStackSnapshot blameStack) {
      getIntegerFluctuatingCounterGatherer(blameStack).subtract(delta);
   }

   public int IIntegerFluctuatingCounterDataAccumulator_getIntValue(final BlameStackSnapshot blameStack) {
      return getIntegerFluctuatingCounterGatherer(blameStack).getIntValue();
   }

}
