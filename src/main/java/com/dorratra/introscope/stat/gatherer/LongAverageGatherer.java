/*
 * Averages long data points over a period with a running average, keeping minimum and maximum
 * bounds in separate fields. Single points feed the average one at a time. Non-empty aggregates
 * feed it their average, count and bounds so they are weighted by the points they represent. Reset
 * and reinitialize both clear the bounds and the average. The static aggregateByTime merges two
 * consecutive slices into a count-weighted average.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.math.RunningLongAverage;

public class LongAverageGatherer extends ALongCombiningGatherer {
    private long fminimum;
    private long fMaximum;

    /**
     * Running average that supplies the reported value; it is created with the gatherer and
     * cleared on each reset.
     */
    private RunningLongAverage fRunningAverage = new RunningLongAverage();
    
    
    public LongAverageGatherer(int eseTypeCookie, long latestTimestamps) {
        super(eseTypeCookie, latestTimestamps);
    }

 
    /**
     * Returns the running average of the period, not the last point recorded.
     */
    public long getLongValue() {
        return fRunningAverage.getAverage();
    }
    

    public long getLongMinimum() {
        return fminimum;
    }
    

    public long getLongMaximum() {
        return fMaximum;
    }

    protected void directSetLongMinimum(long min) { 
        fminimum = min;
    }
    
    
    protected void directSetLongMaximum(long max) {
        fMaximum = max;
    }
    
    
    /**
     * Combines the point into the average, syncs bounds, counts it and marks data present, all
     * under the instance lock.
     */
    public synchronized void recordOneDataPoint(long point) {
        fRunningAverage.combineValue(point);
        syncSinglePointBounds(point); 
        incrementDataPointCountNonSync();
        noteDataIsPresent();
    }
    

    protected void doAcceptAggregateLongTimeslicedValue(LongTimeslicedValue typedAggregate) {
        // Zero-count aggregates are skipped, so an empty slice adds neither weight nor bounds to
        // the average.
        if (typedAggregate.getDataPointCount() != 0) {    

            long dataPointCount = typedAggregate.getDataPointCount();
            long aggregatedAverage = typedAggregate.getValue(); 
            long aggregatedMinimum = typedAggregate.getMinimum();
            long aggregatedMaximum = typedAggregate.getMaximum();
            // The count is passed along so the aggregate's average counts as dataPointCount
            // points; for example, an average of 10 over 4 points weighs four times as much as one
            // point.
            fRunningAverage.combineValue(aggregatedAverage, dataPointCount, aggregatedMinimum, aggregatedMaximum);
            syncAggregateBounds(typedAggregate); 

            addToDataPointCount(typedAggregate.getDataPointCount());  
        }
    }


    protected void doResetCombiningGatherer(long tickTimestamp) {
        whackInternalState();
    }


    protected void doReinitializeCombiningGatherer() {
        whackInternalState();
    }


    /**
     * Bounds go back to 0 and the running average is cleared, so nothing carries from one period
     * to the next.
     */
    private void whackInternalState() {
        directSetLongMinimum(0L);  
        directSetLongMaximum(0L);  
        fRunningAverage.reset();
    }
    
    
    private static final long kMaxCount = 200000L;
    private static final long kMaxValue = 3000000L;
    /**
     * Returns the average of two averages, each weighted by its count. Example: avg1 10 with
     * count1 3 and avg2 20 with count2 1 gives (30 + 20) / 4 = 12, because integer division drops
     * the .5.
     */
    private static long fastLongWeightedAverage(long avg1, long count1, long avg2, long count2) {
        // When both counts are at most kMaxCount and both averages at most kMaxValue, integer
        // arithmetic is used; otherwise the doubles branch handles larger inputs.
        if (count1 <= kMaxCount && count2 <= kMaxCount && avg1 <= kMaxValue && avg2 <= kMaxValue) {
            // Each count is at most 200000 on this branch, so casting it to int keeps it exact for
            // non-negative counts. The product is still computed as a long because avg1 and avg2
            // are long.
            long newValue = (int) count1 * avg1 + (int) count2 * avg2;
            newValue /= (int) count1 + (int) count2;
            return newValue;
        } else {
            // Large inputs use doubles, and the cast back to long truncates toward zero.
            double longAnswer = (double) avg1 *(double) count1 + (double) avg2 * (double) count2;
            longAnswer /= (double) count1 + (double) count2;
            return (long) longAnswer;
        }
    }
    
    
    /**
     * Both arguments must be LongTimeslicedValue. If either is absent, the result is absent.
     * Otherwise the counts are summed, the bounds widen, and the value is the count-weighted
     * average from fastLongWeightedAverage. The span runs from data1's start to data2's stop.
     */
    public static IMetricDataValue aggregateByTime(IMetricDataValue data1, IMetricDataValue data2) {
        LongTimeslicedValue its1 = (LongTimeslicedValue) data1;
        LongTimeslicedValue its2 = (LongTimeslicedValue) data2;
        if (its1.dataIsAbsent() || its2.dataIsAbsent())
            return absentLong(its1, its2);
        
        long newDataPointCount = its1.getDataPointCount() + its2.getDataPointCount();
        long newMinimum = Math.min(its1.getMinimum(), its2.getMinimum());
        long newMaximum = Math.max(its1.getMaximum(), its2.getMaximum());
        long newValue = fastLongWeightedAverage(its1.getValue(), its1.getDataPointCount(), its2.getValue(), its2.getDataPointCount());
        // the null arg is for blame
        return new LongTimeslicedValue(its1.getType(), its1.getStartTimestampInMillis(), its2.getStopTimestampInMillis(), null, newDataPointCount, false, newValue, newMinimum, newMaximum);
    }    
}
