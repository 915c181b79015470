/*
 * Tracks the lowest int seen in the current period, along with separate minimum and maximum
 * bounds. A reset does not clear the trough at once. It copies the trough into both bounds and
 * raises fReset. The next data point or aggregate then lifts the value to Integer.MAX_VALUE and
 * sets the bounds to sentinels before comparing. Until new data arrives, the last period's trough
 * stays readable. The static aggregateByTime merges two consecutive timeslices into one.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

public class IntegerFluctuatingMinGatherer extends AIntegerCombiningGatherer {
    private int fValue;
    private int fMax;
    private int fMin;
    /**
     * True when the next incoming value starts a fresh period and must replace the trough instead
     * of being compared with it.
     */
    private boolean fReset;

    
    public IntegerFluctuatingMinGatherer(int eseTypeCookie, long latestTimestamp) {
        super(eseTypeCookie, latestTimestamp);
        // Starts with value and bounds at 0 and fReset raised, so the first real value replaces
        // the zero instead of losing to it.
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
        return fMax;
    }


    protected void directSetIntMinimum(int newMinimumValue) {
        fMin = newMinimumValue;    
    }
    
    
    protected void directSetIntMaximum(int newMaximumValue) {
        fMax = newMaximumValue;    
    }
    
   
    public synchronized void recordOneDataPoint(int newValue) {
        // updateWithData runs first, so a pending reset puts the sentinels into fMin and fMax
        // before the new point's bounds are synced.
        updateWithData(newValue);
        syncSinglePointBounds(newValue);
        incrementDataPointCountNonSync();
        noteDataIsPresent();
    }
    
    
    // PRE: Caller synchronized by instance.
    private void updateWithData(int newValue) {
        // Example: after a reset that left the trough at 3, a point of 10 first lifts fValue to
        // Integer.MAX_VALUE and then lowers it to 10. The new period reports 10, not the stale 3.
        if (fReset) {
            fValue = Integer.MAX_VALUE;
            fMax = Integer.MIN_VALUE;
            fMin = Integer.MAX_VALUE;
            fReset = false;
        }
        // A value equal to the current trough leaves it unchanged.
        if (newValue < fValue)
            fValue = newValue;
    }

    
    /**
     * Treats the aggregate's value as one more candidate for the trough; the aggregate's own
     * bounds are merged by the base class after its count is added.
     */
    protected void doAcceptAggregateIntegerTimeslicedValue(IntegerTimeslicedValue typedAggregate) {
        long dataPointCount = typedAggregate.getDataPointCount();
        int newValue = typedAggregate.getValue();
        updateWithData(newValue);
        addToDataPointCount(dataPointCount);
        syncAggregateBounds(typedAggregate);
    }


    /**
     * Example: a trough of 3 sets both bounds to 3 and raises fReset; fValue itself stays 3 until
     * new data arrives.
     */
    protected void doResetCombiningGatherer(long tickTimestamp) {
        directSetIntMaximum(fValue);
        directSetIntMinimum(fValue);
        fReset = true;
    }

    
    protected void doReinitializeCombiningGatherer() {
        whackInternalState();
    }


    private void whackInternalState() {
        directSetIntMaximum(0);
        directSetIntMinimum(0);
        fValue = 0;
        fReset = true;
    }
    
    
    /**
     * Both arguments must be IntegerTimeslicedValue, or the casts throw ClassCastException. If
     * either is absent, the result is absent. Otherwise counts are summed, the bounds widen, and
     * the value is the smaller of the two troughs (values 5 and 8 give 5). The span runs from the
     * first argument's start to the second's stop, so data1 is expected to be the earlier slice.
     * The blame argument is null.
     */
    public static IMetricDataValue aggregateByTime(IMetricDataValue data1, IMetricDataValue data2) {
        IntegerTimeslicedValue its1 = (IntegerTimeslicedValue) data1;
        IntegerTimeslicedValue its2 = (IntegerTimeslicedValue) data2;
        if (its1.dataIsAbsent() || its2.dataIsAbsent())
            return absentInt(its1, its2);
        
        long newDataPointCount = its1.getDataPointCount() + its2.getDataPointCount();
        int newMinimum = Math.min(its1.getMinimum(), its2.getMinimum()); 
        int newMaximum = Math.max(its1.getMaximum(), its2.getMaximum());
        int newLatest = Math.min(its1.getValue(), its2.getValue());
        return new IntegerTimeslicedValue(its1.getType(), its1.getStartTimestampInMillis(), its2.getStopTimestampInMillis(), null, newDataPointCount, false, newLatest, newMinimum, newMaximum);
    }
}
