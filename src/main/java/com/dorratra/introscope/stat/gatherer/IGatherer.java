package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

public interface IGatherer {
    /**
     * Create a timesliced value for the range from the last "reset" (creation, reinitialize, or last ieNewTimeSliceDemanded)
     * and the passed in time.  Atomically reset the gatherer.
     *
     * @param when to harvest up to, in ms since 1970
     * @return ATimeslicedValue
     */
    public ATimeslicedValue[] IGatherer_harvestAndReset(long when);

    /**
     * Same as the one-argument harvestAndReset, but the harvested value carries the given blame
     * stack.
     */
    public ATimeslicedValue[] IGatherer_harvestAndReset(long when, BlameStackSnapshot blameStack);

    /**
     * Create a timesliced value for the range from the last "reset" (creation, reinitialize, or last ieNewTimeSliceDemanded)
     * and the passed in time.  Does not reset.
     *
     * @param when to harvest up to, in ms since 1970
     * @return ATimeslicedValue
     */
    public ATimeslicedValue[] IGatherer_harvest(long when);

    /**
     * Create a timesliced value for the range from the last "reset" (creation, reinitialize, or last ieNewTimeSliceDemanded)
     * and the passed in time.  Does not reset.
     *
     * @param when to harvest up to, in ms since 1970
     * @param blameStack
     * @return ATimeslicedValue
     */
    public ATimeslicedValue[] IGatherer_harvest(long when, BlameStackSnapshot blameStack);

    /**
     * Reset the gatherer to pick up from the passed in instant.
     * @param when
     */
    public void IGatherer_reset(long when);

    /**
     * Combine an aggregate value with this this.  Used to aggregate the underlying data structures of multiple metric keys.
     *
     * throws IncompatibleTypesException if this is not a combining gatherer.
     *
     * @param newAggregate
     */
    public void IGatherer_acceptAggregateTimeslicedValue(ATimeslicedValue newAggregate) throws IncompatibleTypesException;

    /**
     * make this gatherer exist, regardless of whether any data has been accepted yet.
     * @param blame
     */
    public void forceToExist(BlameStackSnapshot blame);

    /**
     * type cookie of this gatherer
     * @return type cookie.
     */
    public int IGatherer_getESETypeCookie();

    /**
     * can the gatherer combine incoming data (for use when the gatherer represents more values that the user won't
     * know about)?
     *
     * @return
     */
    public boolean IGatherer_canCombineData();

    /**
     * Does the metrick tick indicated have data associated with it?
     *
     * @param metricTick
     * @return
     */
    public boolean IGatherer_hasNewData(int metricTick);

    /**
     * accept a value into the gatherer.
     * @param value
     * @throws IncompatibleTypesException if the value isn't appropriate for the gatherer.
     */
    public void acceptValueNonSync(IMetricDataValue value) throws IncompatibleTypesException;

    /**
     * Whack the current state and ensure that the Gatherer has sane values after.
     */
    public void IGatherer_reinitialize();

    /**
     * Start of the current interval, meaning the instant given to the last reset or at creation.
     */
    public long IGatherer_getStartTimestamp();

    /**
     * harvest the gatherer -- it's defunct for further use after this call, so whack the data.
     * @param harvestTimeMS
     * @return
     */
    public IMetricDataValue harvestAndAbandonNonSync(long harvestTimeMS);

    /**
     * harvest the gatherer and reinitialize it.
     * @return
     */
    public IMetricDataValue harvestAndReinitializeNonSync(long harvestTimeMS);
}
