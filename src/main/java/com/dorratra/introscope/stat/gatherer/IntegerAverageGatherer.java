/*
 * Gathers integer values into a running average plus minimum and maximum bounds, and merges two
 * integer slices over time. Single points arrive through recordOneDataPoint and finished slices
 * through doAcceptAggregateIntegerTimeslicedValue. Both feed the same lazily created
 * RunningLongAverage and leave bound and point-count bookkeeping to the parent's helpers. Reset
 * and reinitialize clear everything the same way. The static aggregateByTime works on finished
 * slices without any gatherer instance.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.TypeInquisitor;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.math.RunningLongAverage;
import com.dorratra.wilyassert.Assertion;

public class IntegerAverageGatherer extends AIntegerCombiningGatherer {

    public IntegerAverageGatherer(int typeCookie, long startTimestampInMillis) {
        super(typeCookie, startTimestampInMillis);
        Assertion.wilyAssert(TypeInquisitor.isPercentage(typeCookie));
    }    

    private int fMinimum;
    private int fMaximum;
    private RunningLongAverage fRunningAverage; // don't bother instantiating until there's something to track

    /**
     * Reset and reinitialize also come through here, so after any data point, non-empty aggregate,
     * reset or reinitialize the field stays non-null. The null check in getIntValue therefore
     * matters only before those calls.
     */
    private RunningLongAverage getRunningAverage() {
        if(fRunningAverage==null){
            fRunningAverage = new RunningLongAverage();
        }
        return fRunningAverage;
    }

    public int getIntValue() {
        if(fRunningAverage==null){
            return 0;
        }else{
            return (int)fRunningAverage.getAverage();
        }
    }

    public int getIntMinimum() {
        return fMinimum;
    }

    public int getIntMaximum() {
        return fMaximum;
    }

    protected void directSetIntMinimum(int minimum) {
        fMinimum = minimum;
    }

    protected void directSetIntMaximum(int maximum) {
        fMaximum = maximum;
    }

    public synchronized void recordOneDataPoint(int value) {
        getRunningAverage().combineValue(value);
        syncSinglePointBounds(value);
        incrementDataPointCountNonSync();
        noteDataIsPresent();
    }

    protected void doAcceptAggregateIntegerTimeslicedValue(IntegerTimeslicedValue typedAggregate) {
        // An aggregate with zero data points is skipped, so an empty slice touches neither the
        // average nor the bounds nor the count.
        if (typedAggregate.getDataPointCount() != 0) {
            long theirPointCount = typedAggregate.getDataPointCount();
            int theirAverage = typedAggregate.getValue();
            long theirMinimum = typedAggregate.getMinimumAsLong();
            long theirMaximum = typedAggregate.getMaximumAsLong();

            getRunningAverage().combineValue(theirAverage, theirPointCount, theirMinimum, theirMaximum);

            syncAggregateBounds(typedAggregate);
            addToDataPointCountNonSync(typedAggregate.getDataPointCount());
        }
    }

    protected void doResetCombiningGatherer(long when) {
        whackInternalState();
    }

    protected void doReinitializeCombiningGatherer() {
        whackInternalState();
    }

    private void whackInternalState() {
        directSetIntMinimum(0);
        directSetIntMaximum(0);
        getRunningAverage().reset();
    }

    /**
     * These limits keep the int path from overflowing: with values from 0 to 30000 and counts up
     * to 2000, each product is at most 60,000,000 and the sum at most 120,000,000, well below
     * Integer.MAX_VALUE.
     */
    private static final int kMaxCount = 2000;
    private static final int kMaxValue = 30000;

    // Uses int arithmetic while counts and values are small; falls back to double otherwise.
    private static int fastIntWeightedAverage(int val1, long count1, int val2, long count2) {
        // Example: a value of 10 over 3 points and a value of 20 over 1 point stay on the int
        // path, giving (30 + 20) / 4 = 12, because int division truncates 12.5. The double path
        // truncates in the same way when it casts back.
        if (count1 > kMaxCount || count2 > kMaxCount ||
                val1 > kMaxValue || val2 > kMaxValue) {
            double bigSum = ((double) val1) * count1 + ((double) val2) * count2;
            bigSum /= count1 + count2;
            return (int) bigSum;
        } else {
            return ((val1 * (int) count1) + (val2 * (int) count2)) /
                    ((int) count1 + (int) count2);
        }
    }

    public static IMetricDataValue aggregateByTime(final IMetricDataValue left,
                                                   final IMetricDataValue right) {
        IntegerTimeslicedValue leftAsInt = (IntegerTimeslicedValue) left;
        IntegerTimeslicedValue rightAsInt = (IntegerTimeslicedValue) right;
        if (leftAsInt.dataIsAbsent() || rightAsInt.dataIsAbsent()) {
            return absentInt(leftAsInt, rightAsInt);
        } else {
            // The merged slice keeps the summed count, the lower minimum and the higher maximum.
            // It takes its start from left and its stop from right, so swapping the arguments
            // changes its time span.
            long count = leftAsInt.getDataPointCount() + rightAsInt.getDataPointCount();
            int minimum = Math.min(leftAsInt.getMinimum(), rightAsInt.getMinimum());
            int maximum = Math.max(leftAsInt.getMaximum(), rightAsInt.getMaximum());

            int average = fastIntWeightedAverage(leftAsInt.getValue(),
                    leftAsInt.getDataPointCount(), rightAsInt.getValue(), rightAsInt.getDataPointCount());

            return new IntegerTimeslicedValue(leftAsInt.getType(),
                    leftAsInt.getStartTimestampInMillis(),
                    rightAsInt.getStopTimestampInMillis(), null, count, false, average, minimum, maximum);
        }
    }
}
