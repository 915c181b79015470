/*
 * A base for gatherers that keep no data point count or accumulated state of their own. Each
 * harvest calls the subclass's doConstantHarvest under the instance lock and wraps the result in a
 * one-element array. Reset only moves the start timestamp, and reinitialize does nothing.
 * Harvest-and-reinitialize harvests with the empty blame stack and then calls reset, while
 * harvest-and-abandon only harvests.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

/**
 * A Gatherer that harvests a constant
 *
 *
 */
public abstract class AConstantGatherer extends AGatherer {

  protected AConstantGatherer(int type,
                              long startTimestampInMillis) {
      super(type, startTimestampInMillis);
  }

  protected final ATimeslicedValue[] doHarvest(long timestampInMillis,
                              BlameStackSnapshot blameStack) {
      ATimeslicedValue tsv = harvestSingleValue(timestampInMillis, blameStack);
      return new ATimeslicedValue[] {tsv};
  }

  /**
   * There is nothing to clear, so only the start of the next interval moves.
   */
  protected final void doReset(long timestampInMillis) {
      resetStartTimestamp(timestampInMillis);
  }

  protected final void doReinitialize() {
  }

  /**
   * Harvests the current value.
   *
   * @param timestampInMillis the (GMT) time the gatherers are harvested.
   * @param blameStackSnapshot the blame stack.
   */
  public final synchronized ATimeslicedValue harvestSingleValue(long timestampInMillis,
                                                   BlameStackSnapshot blameStackSnapshot)
  {
      return doConstantHarvest(timestampInMillis, blameStackSnapshot);
  }

  protected abstract ATimeslicedValue doConstantHarvest(long timestampInMillis,
                                             BlameStackSnapshot blameStackSnapshot);

  public final boolean IGatherer_canCombineData() {
      return true;
  }

  public IMetricDataValue harvestAndReinitializeNonSync(long currentTimestampMillis) {
      ATimeslicedValue tsv = harvestSingleValue(currentTimestampMillis,
                     BlameStackSnapshot.kEmptyBlameStackSnapshot);
      // Reset runs after the harvest, so the value is taken first.
      reset(currentTimestampMillis);
      return tsv;
  }

  public IMetricDataValue harvestAndAbandonNonSync(long currentTimestampMillis) {
      ATimeslicedValue tsv = harvestSingleValue(currentTimestampMillis,
             BlameStackSnapshot.kEmptyBlameStackSnapshot);
      return tsv;
  }

// as it is a constant gatherer, there is always new data
  public boolean IGatherer_hasNewData(int minimumDataPointCount)
  {
      // Ignores minimumDataPointCount, so it reports new data even when that count is 0.
      return true;
  }

}
