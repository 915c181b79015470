package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

/**
 * Gatherer base class that supports harvesting from a single source.
 *
 * @see ATimeslicedValue
 * @see IMetricDataValue
 *
 *
 */
public abstract class ACombiningGatherer extends AGatherer {
    protected ACombiningGatherer(int type, long startTimestampInMillis) {
        super(type, startTimestampInMillis);
    }

    /**
     * Harvests the current value.
     *
     * @param timestampInMillis the (GMT) time the gatherers are harvested.
     * @param blameStack the blame stack.
     *
     * @return the current ITimeslice
     */
    protected final ATimeslicedValue[] doHarvest(long timestampInMillis,
                              BlameStackSnapshot blameStack)
    {
        ATimeslicedValue tsv = harvestSingleValue(timestampInMillis, blameStack);
        return new ATimeslicedValue[] {tsv};
    }

    /**
     * Resets this gatherer, and clears the data point count.
     *
     * @param timestampInMillis the (GMT) time the gatherer was reset, and the
     *                          start time for future harvests.
     */
    protected final void doReset(long timestampInMillis) {
        resetCombiningGatherer(timestampInMillis);
    }

    /**
     * The subclass state is reset first, then the count is cleared and the new start time is set.
     */
    private void resetCombiningGatherer(long timestampInMillis) {
        doResetCombiningGatherer(timestampInMillis);
        fDataPointCount = 0;
        resetStartTimestamp(timestampInMillis);
    }

    protected abstract void doResetCombiningGatherer(long timestampInMillis);

    /**
     * Re-Initializes this gatherer, and clears the data point count.
     */
    protected final void doReinitialize() {
        fDataPointCount = 0;
        doReinitializeCombiningGatherer();
    }

    protected abstract void doReinitializeCombiningGatherer();

    /**
     * Harvests the current value.
     *
     * @param timestampInMillis the (GMT) time the gatherers are harvested.
     * @param blameStack        the blame stack.
     *
     * @return the current ITimeslice
     */
    protected final ATimeslicedValue harvestSingleValue(long timestampInMillis,
                                                        BlameStackSnapshot blameStack) {
          return doCombiningHarvest(timestampInMillis, blameStack);
    }

    /**
     * Harvests the current value.
     *
     * @param timestampInMillis the (GMT) time the gatherers are harvested.
     * @param blameStack the blame stack.
     *
     * @return the current ITimeslice
     */
    protected abstract ATimeslicedValue doCombiningHarvest(long timestampInMillis,
                                                   BlameStackSnapshot blameStack);

    /**
     * Returns the number of pieces of data that have been received this
     * logging interval.
     *
     * @return the number of pieces of data that have been received this
     * logging interval.
     */
    public final long getDataPointCount() {
        return fDataPointCount;
    }

    /**
     * Increments the data point count for this gatherer by one.
     */
    protected final void incrementDataPointCount() {
        // This is the synchronized variant. Use the NonSync form only when the caller already
        // holds the lock.
        addToDataPointCount(1);
        newDataPointsReceived();
    }

    /**
     * Increments the data point count for this gatherer by one.
     */
    protected final void incrementDataPointCountNonSync() {
        // Not atomic. Concurrent callers without external locking can lose increments.
        fDataPointCount += 1;
        newDataPointsReceived();
    }

    /**
     * Adds the count to the data point count for this gatherer.
     *
     * @param integerCount The amount to increase the data point count.
     */
    protected final synchronized void addToDataPointCount(int integerCount) {
        fDataPointCount += (long)integerCount;
    }

    /**
     * Adds the count to the data point count for this gatherer.
     * @param longCount The amount to increase the data point count.
     */
    protected final synchronized void addToDataPointCount(long longCount) {
        fDataPointCount += longCount;
    }

    /**
     * Increases the data point count by the provided amount in a non-synchronized manner.
     *
     * @param longCount The amount to increase the data point count
     */
    protected final void addToDataPointCountNonSync(long longCount) {
        fDataPointCount += longCount;
    }

    /**
     * Returns whether this instance is empty (i.e. has not received any data points this period).
     *
     * @return Returns true if this instance is empty
     */
    public final boolean isEmpty()
    {
        return isFirstDataPoint();
    }

    /**
     * Returns whether this is the first data point for this
     * period.
     *
     * @return true if this is the first data point of this logging period
     */
    protected final boolean isFirstDataPoint() {
        // Zero data points means that nothing has arrived since the last reset or reinitialize.
        return fDataPointCount == 0;
    }


    // used for combining multiple gatherers

    public final boolean IGatherer_canCombineData() {
        return true;
    }

    /**
     * Harvests with the empty blame stack, then resets and marks the data absent, so the next
     * interval starts with no data.
     */
    public IMetricDataValue harvestAndReinitializeNonSync(long currentTimestampMillis) {
        ATimeslicedValue tsv = harvestSingleValue(currentTimestampMillis,
                     BlameStackSnapshot.kEmptyBlameStackSnapshot);
        reset(currentTimestampMillis);
        noteDataIsAbsent();
        return tsv;
    }

    /**
     * Harvests without a reset, so the gatherer's state is left as it was.
     */
    public IMetricDataValue harvestAndAbandonNonSync(long currentTimestampMillis) {
        ATimeslicedValue tsv = harvestSingleValue(currentTimestampMillis,
	                     BlameStackSnapshot.kEmptyBlameStackSnapshot);
        return tsv;
    }

    /**
     * Merges two slices when at least one of them has no data. If both are absent, the result is
     * an absent slice spanning slice1's start to slice2's stop. Otherwise the present slice's
     * count, value, min and max are used with slice1's time bounds.
     */
    protected static ATimeslicedValue absentInt(IntegerTimeslicedValue slice1,
                         IntegerTimeslicedValue slice2) {
        if (slice1.dataIsAbsent() && slice2.dataIsAbsent()) {
            return new IntegerTimeslicedValue(slice1.getType(),
                               slice1.getStartTimestampInMillis(),
                               slice2.getStopTimestampInMillis(),
                               null, true);
        }
        long count;
        int min;
        int max;
        int value;

        if (slice1.dataIsAbsent()) {
            count = slice2.getDataPointCount();
            min = slice2.getMinimum();
            max = slice2.getMaximum();
            value = slice2.getValue();
        } else {
            count = slice1.getDataPointCount();
            min = slice1.getMinimum();
            max = slice1.getMaximum();
            value = slice1.getValue();
        }
        return new IntegerTimeslicedValue(slice1.getType(),
                           slice1.getStartTimestampInMillis(),
                           slice1.getStopTimestampInMillis(),
                           null,
                           count,
                           false,
                           value,
                           min,
                           max);
    }

    /**
     * Same rule as absentInt, but for long slices.
     */
    protected static ATimeslicedValue absentLong(LongTimeslicedValue slice1,
                         LongTimeslicedValue slice2) {
        if (slice1.dataIsAbsent() && slice2.dataIsAbsent()) {
            return new LongTimeslicedValue(slice1.getType(),
                               slice1.getStartTimestampInMillis(),
                               slice2.getStopTimestampInMillis(),
                               null, true);
        }
        long count;
        long min;
        long max;
        long value;

        if (slice1.dataIsAbsent()) {
            count = slice2.getDataPointCount();
            min = slice2.getMinimum();
            max = slice2.getMaximum();
            value = slice2.getValue();
        } else {
            count = slice1.getDataPointCount();
            min = slice1.getMinimum();
            max = slice1.getMaximum();
            value = slice1.getValue();
        }
        return new LongTimeslicedValue(slice1.getType(),
                           slice1.getStartTimestampInMillis(),
                           slice1.getStopTimestampInMillis(),
                           null,
                           count,
                           false,
                           value,
                           min,
                           max);
    }

    /**
     * Counted as a long so that large per-interval totals do not overflow an int.
     */
    private long fDataPointCount;
}
