/*
 * Counts incidents within a period, using the base class's data-point count as the count itself
 * and keeping no fields of its own. Single incidents add one and batches add their size.
 * noteWithoutIncident marks data present without counting, so a quiet period harvests as a present
 * zero rather than as absent. A harvest or time aggregation reports the count as both value and
 * maximum, with 0 as the minimum.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

/** 
 * A gatherer that combines a stream of +1's each time there's an incident.
 */
public class IntervalCounterGatherer extends ACombiningGatherer {

    public IntervalCounterGatherer(int eseTypeCookie, long latestTimestamp) {
        super(eseTypeCookie, latestTimestamp);
        Assertion.wilyAssert(false);
    }
    
    /**
     * Both hooks are empty because all state lives in the base class's count and presence flag.
     */
    protected void doResetCombiningGatherer(long tickTimestamp) {
        // empty.
    }


    protected void doReinitializeCombiningGatherer() {
        // empty
    }

    
    /**
     * Example: three incidents harvest as count 3, value 3, minimum 0 and maximum 3.
     */
    protected ATimeslicedValue doCombiningHarvest(long latestTimestamp, BlameStackSnapshot blameStack) {
        if (isDataAbsent())
            return new LongTimeslicedValue(getESETypeCookie(), getStartTimestampInMillis(), latestTimestamp, blameStack, true);
        else
            // note that there's no max or min for an incident counter... so these values don't mean anything.  we just assign what would be the most logical choices
            return new LongTimeslicedValue(getESETypeCookie(), getStartTimestampInMillis(), latestTimestamp, blameStack, getDataPointCount(), false, getDataPointCount(), 0L, getDataPointCount());
    }
    
    
    /**
     * Only the aggregate's count is absorbed; its value and bounds are ignored, and data is not
     * marked present here.
     */
    protected void doAcceptAggregateTimeslicedValue(IMetricDataValue aggregate) throws IncompatibleTypesException {
        addToDataPointCount(aggregate.getDataPointCount());
    }

    
    /**
     * Not synchronized; it uses incrementDataPointCount rather than the NonSync variant that the
     * synchronized gatherers call.
     */
    public void addSingleIncident() {
        incrementDataPointCount();
        noteDataIsPresent();
    }
    

    /**
     * Unlike addSingleIncident, this also calls newDataPointsReceived.
     */
    public void addBatchIncidents(long count) {
        addToDataPointCount(count);
        newDataPointsReceived();
        noteDataIsPresent();
    }
    
    
    public void noteWithoutIncident() {
        noteDataIsPresent();
    }


    
    /**
     * Both arguments must be LongTimeslicedValue. If either is absent, the result is absent.
     * Otherwise the counts are summed, and that sum becomes value and maximum, with 0 as the
     * minimum: counts 2 and 5 give 7, 0 and 7. The span runs from data1's start to data2's stop.
     */
    public static IMetricDataValue aggregateByTime(IMetricDataValue data1, IMetricDataValue data2) {
        LongTimeslicedValue its1 = (LongTimeslicedValue) data1;
        LongTimeslicedValue its2 = (LongTimeslicedValue) data2;
        if (its1.dataIsAbsent() || its2.dataIsAbsent())
            return absentLong(its1, its2);
        
        long newDataPointCount = its1.getDataPointCount() + its2.getDataPointCount();
        Math.min(its1.getMinimum(), its2.getMinimum());
        Math.max(its1.getMaximum(), its2.getMaximum());
        long newLatest = newDataPointCount;
        return new LongTimeslicedValue(its1.getType(), its1.getStartTimestampInMillis(), its2.getStopTimestampInMillis(), null, newDataPointCount, false, newLatest, 0L, newDataPointCount);
    }

}
