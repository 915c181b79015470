package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

/**
 * This abstract class provides the basic structure for Gatherers that receive
 * and store every piece of data received for up to the
 * last logging time.
 *
 * @see AGatherer
 *
 *
 */
public abstract class AEveryEventGatherer extends AGatherer {
    protected AEveryEventGatherer(int type, long startTimestampInMillis) {
        super(type, startTimestampInMillis);
    }

    /**
     * Resets the subclass state and then the start timestamp.
     *
     * @param timestampInMillis the (GMT) time the gatherers were reset, and the
     *                          start time for future harvests.
     */
    private void resetEveryEventGatherer(long timestampInMillis) {
        // The subclass clears its stored readings before the start time is moved to the new
        // interval.
        doResetEveryEventGatherer(timestampInMillis);
        resetStartTimestamp(timestampInMillis);
    }
    /**
     * Harvests the current value given the occurrence of the time boundary event.
     *
     * @param timestampInMillis the (GMT) time the gatherers are harvested.
     * @param blameStack the blame stack.
     *
     * @return the current ITimeslice
     */
    protected final ATimeslicedValue[] doHarvest(long timestampInMillis,
                              BlameStackSnapshot blameStack)
    {
        return harvestEveryEventArray(timestampInMillis, blameStack);
    }

    /**
     * Resets this Gatherer, clearing the list of all readings collected during
     * the last logging interval.
     *
     * @param timestampInMillis the (GMT) time the gatherer was reset, and the
     *                          start time for future harvests.
     */
    protected final void doReset(long timestampInMillis)
    {
        resetEveryEventGatherer(timestampInMillis);
    }

    /**
     * Harvests the current value given the occurrence of the time boundary event.
     *
     * @param timestampInMillis the (GMT) time the gatherers are harvested.
     * @param blameStack the blame stack.
     *
     * @return the current ITimeslice
     */
    private final ATimeslicedValue[] harvestEveryEventArray(long timestampInMillis,
                                      BlameStackSnapshot blameStack) {
        return doHarvestEveryEventArray(timestampInMillis, blameStack);
    }

    protected abstract void doResetEveryEventGatherer(long timestampInMillis);

    protected abstract ATimeslicedValue[] doHarvestEveryEventArray(long timestampInMillis,
                                                        BlameStackSnapshot blameStack);
}
