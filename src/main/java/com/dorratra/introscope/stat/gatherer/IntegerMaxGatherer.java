/*
 * Keeps the highest int of the current period, using one field as both the reported value and the
 * maximum: getIntMaximum reads it and directSetIntMaximum overwrites it. A separate field holds
 * the lowest value. Single points and non-empty aggregates raise the peak and lower the minimum.
 * Reset and reinitialize both zero everything, so nothing carries between periods. The static
 * aggregateByTime merges two consecutive slices.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

public class IntegerMaxGatherer extends AIntegerCombiningGatherer {
    /**
     * Serves as both the value and the maximum, so any write to the maximum also changes the
     * value.
     */
    private int fValue;
    private int fMin;

    
    public IntegerMaxGatherer(int eseTypeCookie, long latestTimestamp) {
        super(eseTypeCookie, latestTimestamp);
        whackInternalState();
        Assertion.wilyAssert(false);
    }

    
    public int getIntValue() {
        return fValue;
    }

    
    public int getIntMinimum() {
        return fMin;
    }

    
    public int getIntMaximum() {
        return fValue;
    }


    protected void directSetIntMinimum(int newMinimumValue) {
        fMin = newMinimumValue;    
    }
    
    
    protected void directSetIntMaximum(int newMaximumValue) {
        fValue = newMaximumValue;    
    }
    
    
    public synchronized void recordOneDataPoint(int newValue) {
        // A single point is both the latest value and its own minimum, so the same number is
        // passed twice.
        updateWithData(newValue, newValue);
        syncSinglePointBounds(newValue);
        incrementDataPointCountNonSync();
        noteDataIsPresent();
    }
    
    
    /**
     * Example: starting from fValue 5 and fMin 2, a point of 7 gives 7 and 2; a later point of 1
     * gives 7 and 1.
     */
    private void updateWithData(int latest, int minimum) {
        if (latest > fValue)
            fValue = latest;
        if (minimum < fMin)
            fMin = minimum;
    }

    
    protected void doAcceptAggregateIntegerTimeslicedValue(IntegerTimeslicedValue typedAggregate) {
        // Aggregates with no data points are skipped entirely, so they leave value, bounds and
        // count untouched.
        if (typedAggregate.getDataPointCount() != 0) {
            long dataPointCount = typedAggregate.getDataPointCount();
            int newValue = typedAggregate.getValue();

            // The aggregate's minimum, not its value, is used to lower fMin, so the low point of
            // the whole slice is kept.
            int min = typedAggregate.getMinimum();
            updateWithData(newValue, min);        
            
            syncAggregateBounds(typedAggregate);
            addToDataPointCount(dataPointCount);
        }
    }


    /**
     * Unlike the fluctuating gatherers, a reset zeroes the peak and minimum at once instead of
     * carrying them over.
     */
    protected void doResetCombiningGatherer(long tickTimestamp) {
        whackInternalState();
    }

    
    protected void doReinitializeCombiningGatherer() {
        whackInternalState();
    }


    private void whackInternalState() {
        directSetIntMinimum(0);
        fValue = 0;
    }
    
    
    /**
     * Both arguments must be IntegerTimeslicedValue. If either is absent, the result is absent.
     * Otherwise counts are summed, the bounds widen, and the value is the larger peak (7 and 4
     * give 7). The span runs from data1's start to data2's stop, and blame is null.
     */
    public static IMetricDataValue aggregateByTime(IMetricDataValue data1, IMetricDataValue data2) {
        IntegerTimeslicedValue its1 = (IntegerTimeslicedValue) data1;
        IntegerTimeslicedValue its2 = (IntegerTimeslicedValue) data2;
        if (its1.dataIsAbsent() || its2.dataIsAbsent())
            return absentInt(its1, its2);
        
        long newDataPointCount = its1.getDataPointCount() + its2.getDataPointCount();
        int newMinimum = Math.min(its1.getMinimum(), its2.getMinimum()); 
        int newMaximum = Math.max(its1.getMaximum(), its2.getMaximum());
        int newLatest = Math.max(its1.getValue(), its2.getValue());
        return new IntegerTimeslicedValue(its1.getType(), its1.getStartTimestampInMillis(), its2.getStopTimestampInMillis(), null, newDataPointCount, false, newLatest, newMinimum, newMaximum);
    }
}
