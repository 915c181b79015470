/*
 * Holds an int counter that clients set or increment, each change passing through one synchronized
 * entry point and a shared helper. That helper stores the value, syncs bounds, counts a point and
 * marks data present. The maximum is reported straight from the value, and directSetIntMaximum
 * keeps no state. A separate field holds the minimum. Reset does nothing, so the counter and
 * minimum carry across periods; only reinitialize zeroes them.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.TypeInquisitor;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

/**
 * A gatherer that lets its client increment or set a monotonically-increasing integer counter or value. 
 */
public class IntegerMonotonicallyIncreasingCounterGatherer extends AIntegerCombiningGatherer {
    /**
     * Current counter value; the maximum is read from here as well.
     */
    private int fValue;
    /**
     * Minimum field; it changes only through directSetIntMinimum and reinitialize.
     */
    private int fMinimum;

    
    public IntegerMonotonicallyIncreasingCounterGatherer(int eseTypeCookie, long latestTimestamp) {
        super(eseTypeCookie, latestTimestamp);
        // assertion: constructing only for monotonic-increasing counter params
        Assertion.wilyAssert(TypeInquisitor.isTimestamp(eseTypeCookie));
    }
    
    
    public int getIntValue() {
        return fValue;
    }

    
    public int getIntMinimum() {
        return fMinimum;
    }

    
    /**
     * The maximum is reported as the current value.
     */
    public int getIntMaximum() {
        return getIntValue();
    }


    protected void directSetIntValue(int newValue) {
        fValue = newValue;
    }

    
    protected void directSetIntMinimum(int newMinimumValue) {
        fMinimum = newMinimumValue;    
    }
    
    
    protected void directSetIntMaximum(int newMaximumValue) {
        // assertion: no one should call this
        Assertion.wilyAssert(false);        
    }
    
    
    /**
     * Stores the given value as is, under the instance lock.
     */
    public synchronized void setValue(int newValue) {
        setValueUnsync(newValue);
    }
    

    /**
     * Example: a counter at 41 becomes 42; the read and write share the instance lock.
     */
    public synchronized void increment() {
        setValueUnsync(getIntValue() + 1);
    }
    
    
    public synchronized void add(int amountToAdd) {
        Assertion.wilyAssert(false);        
        setValueUnsync(getIntValue() + amountToAdd);
    }
    
    
    protected void doAcceptAggregateIntegerTimeslicedValue(IntegerTimeslicedValue typedAggregate) {
        // Aggregates with no data points are skipped; otherwise the aggregate's value replaces the
        // counter, and its bounds and count are merged.
        if (typedAggregate.getDataPointCount() != 0) {
            Assertion.wilyAssert(false);
            directSetIntValue(typedAggregate.getValue());
            syncAggregateBounds(typedAggregate);
            addToDataPointCount(typedAggregate.getDataPointCount());
        }
    }

    
    /**
     * The caller must hold the instance lock; setValue, increment and add take it before calling
     * here.
     */
    private void setValueUnsync(int newValue) {
        Assertion.wilyAssert(false);
        directSetIntValue(newValue);
        syncSinglePointBounds(newValue);
        incrementDataPointCountNonSync();
        noteDataIsPresent();
        newDataPointsReceived();
    }


    /**
     * Nothing is cleared on a tick, so the counter keeps rising across periods.
     */
    protected void doResetCombiningGatherer(long tickTimestamp) {
        // noop
    }

    
    protected void doReinitializeCombiningGatherer() {
        directSetIntValue(0);
        directSetIntMinimum(0);
    }
}
