/*
 * Tracks an int counter whose clients set, increment, decrement, add to or subtract from it. Every
 * public mutator is synchronized on the instance and routes through one unsynchronized helper.
 * That helper stores the value, passes it to the base class's single-point bound sync, counts a
 * data point and flags data as present. Absorbed aggregates overwrite the value and merge their
 * bounds and counts. A reset collapses the minimum and maximum onto the current value, which
 * carries over into the next period. Reinitialize zeroes the value first.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

/**
 * A gatherer that lets its client increment or decrement a fluctuating counter or value for timeslicing purposes, eg "active threads". We maintain a minimum and maximum value,
 * kept up to date on a per-change basis.
 */
public class IntegerFluctuatingCounterGatherer extends AIntegerCombiningGatherer {
    /**
     * Current counter value; resets leave it alone, and only reinitialize sets it back to 0.
     */
    private int fValue;
    private int fMinimum;
    private int fMaximum;

    
    public IntegerFluctuatingCounterGatherer(int eseTypeCookie, long latestTimestamp) {
        super(eseTypeCookie, latestTimestamp);
        Assertion.wilyAssert(false);
    }
    
    
    public int getIntValue() {
        return fValue;
    }

    
    public int getIntMinimum() {
        return fMinimum;
    }

    
    public int getIntMaximum() {
        return fMaximum;
    }


    protected void directSetIntValue(int newValue) {
        fValue = newValue;
    }

    
    protected void directSetIntMinimum(int newMinimumValue) {
        fMinimum = newMinimumValue;    
    }
    
    
    protected void directSetIntMaximum(int newMaximumValue) {
        fMaximum = newMaximumValue;    
    }
    
    
    /**
     * Stores the given value as is; nothing here compares it to the old value or the bounds.
     */
    public synchronized void setValue(int newValue) {
        setValueUnsync(newValue);
    }
    

    /**
     * The read of the old value and the write of the new one both happen under the instance lock,
     * so concurrent increments or decrements cannot lose updates.
     */
    public synchronized void increment() {
        setValueUnsync(getIntValue() + 1);
    }
    
    
    public synchronized void decrement() {
        setValueUnsync(getIntValue() - 1);
    }
    
    
    public synchronized void add(int amountToAdd) {
        setValueUnsync(getIntValue() + amountToAdd);
    }
    
    
    public synchronized void subtract(int amountToSubtract) {
        setValueUnsync(getIntValue() - amountToSubtract);
    }
    
    
    /**
     * The aggregate's value replaces the current one rather than adding to it, so the last
     * aggregate absorbed wins; its bounds and count are merged separately.
     */
    protected void doAcceptAggregateIntegerTimeslicedValue(IntegerTimeslicedValue typedAggregate) {
        directSetIntValue(typedAggregate.getValue());
        syncAggregateBounds(typedAggregate);
        addToDataPointCount(typedAggregate.getDataPointCount());
    }

    
    /**
     * The caller must hold the instance lock; the public mutators take it before calling here.
     */
    private void setValueUnsync(int newValue) {
        directSetIntValue(newValue);
        syncSinglePointBounds(newValue);
        incrementDataPointCountNonSync();
        noteDataIsPresent();
        newDataPointsReceived();
    }


    /**
     * Example: a counter at 7 when the tick arrives gets minimum 7 and maximum 7, so the next
     * period's range starts from where the counter stands.
     */
    protected void doResetCombiningGatherer(long tickTimestamp) {
        resetMinAndMax();
    }

    
    protected void doReinitializeCombiningGatherer() {
        // The value is zeroed before resetMinAndMax, because that method reads the current value;
        // in the other order the bounds would keep the old value.
        directSetIntValue(0);
        resetMinAndMax();
    }


    private void resetMinAndMax() {
        directSetIntMinimum(getIntValue());
        directSetIntMaximum(getIntValue());
    }
}
