/*
 * Tracks a long counter that can rise and fall, together with the lowest and highest values it
 * held in the current interval. Every synchronized public mutator goes through setValueUnsync.
 * That method stores the value, widens the bounds with syncSinglePointBounds, counts one data
 * point and marks data present. Incoming aggregates replace the value and merge their bounds and
 * counts. A reset keeps the value but collapses min and max onto it, so the next interval starts
 * from the current level.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

public class LongFluctuatingCounterGatherer extends ALongCombiningGatherer {
    private long fValue;
    private long fMinimum;
    private long fMaximum;

    public LongFluctuatingCounterGatherer( int typeCookie, long startTimestampInMillis )
    {
        super( typeCookie, startTimestampInMillis );
    }

    public long getLongValue()
    {
        return fValue;
    }

    public long getLongMinimum() {
        return fMinimum;
    }

    public long getLongMaximum() {
        return fMaximum;
    }

    protected void directSetLongValue( long value )
    {
        fValue = value;
    }
    protected void directSetLongMinimum( long minimum )
    {
        fMinimum = minimum;
    }
    protected void directSetLongMaximum( long maximum )
    {
        fMaximum = maximum;
    }

    public synchronized void setValue( long value )
    {
        setValueUnsync( value );
    }

    public synchronized void increment()
    {
        // Each call counts as one data point. For example, three increments from 0 leave the value
        // at 3 and add 3 to the count.
        setValueUnsync( getLongValue() + 1 );
    }

    public synchronized void decrement()
    {
        setValueUnsync( getLongValue() - 1 );
    }

    public synchronized void add( long delta )
    {
        setValueUnsync( getLongValue() + delta );
    }

    public synchronized void subtract( long delta )
    {
        setValueUnsync( getLongValue() - delta );
    }

    protected void doAcceptAggregateLongTimeslicedValue(
        LongTimeslicedValue typedAggregate )
    {
        // The aggregate's value replaces the current value instead of being added to it; only the
        // data point count accumulates.
        directSetLongValue( typedAggregate.getValue() );
        syncAggregateBounds( typedAggregate );
        addToDataPointCount( typedAggregate.getDataPointCount() );
    }

    /**
     * The caller must hold the object's lock. The synchronized public methods provide it.
     */
    private void setValueUnsync( long value ) {
        directSetLongValue( value );
        syncSinglePointBounds( value );
        incrementDataPointCountNonSync();
        noteDataIsPresent();
    }

    protected void doResetCombiningGatherer( long whenInMillis ) {
        // Only the bounds change here. A value of 7 with min 2 and max 9 becomes min 7 and max 7.
        resetMinAndMax();
    }

    protected void doReinitializeCombiningGatherer() {
        // The value is zeroed first, so resetMinAndMax then sets both bounds to 0.
        directSetLongValue( 0 );
        resetMinAndMax();
    }

    private void resetMinAndMax()
    {
        directSetLongMinimum( getLongValue() );
        directSetLongMaximum( getLongValue() );
    }
}
