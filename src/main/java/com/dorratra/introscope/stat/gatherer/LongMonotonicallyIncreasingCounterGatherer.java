/*
 * Tracks a long counter that should only grow. The current value is reported as the maximum, and a
 * minimum is kept separately. The synchronized setValue and increment go through setValueUnsync,
 * which stores the value, widens the bounds, counts one data point and marks data present.
 * Incoming aggregates replace the value unless it is zero. A reset leaves the value and the
 * minimum untouched; only reinitialize zeros them.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

public class LongMonotonicallyIncreasingCounterGatherer extends ALongCombiningGatherer {
    private long fValue;
    private long fMinimum;

    public LongMonotonicallyIncreasingCounterGatherer( int typeCookie, long startTimestampInMillis )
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
        // The maximum is always the current value, and directSetLongMaximum stores nothing.
        return getLongValue();
    }

    protected void directSetLongValue( long aValue )
    {
        fValue = aValue;
    }
    protected void directSetLongMinimum( long aMinimum )
    {
        fMinimum = aMinimum;
    }
    protected void directSetLongMaximum( long aMaximum )
    {
        Assertion.wilyAssert( false );
    }

    public synchronized void setValue( long aValue )
    {
        setValueUnsync( aValue );
    }

    public synchronized void increment()
    {
        setValueUnsync( getLongValue() + 1 );
    }

    public synchronized void add( long aDelta )
    {
        Assertion.wilyAssert( false );
        setValueUnsync( getLongValue() + aDelta );
    }

    protected void
        doAcceptAggregateLongTimeslicedValue( LongTimeslicedValue typedAggregate )
    {
        // An aggregate whose value is 0 returns early, so its bounds and data point count are not
        // merged either.
        if( typedAggregate.getValue() == 0 )
            return;                 // zero values are ignored
        directSetLongValue( typedAggregate.getValue() );
        syncAggregateBounds( typedAggregate );
        addToDataPointCount( typedAggregate.getDataPointCount() );
    }

    private void setValueUnsync( long value ) {
        Assertion.wilyAssert( false );
        directSetLongValue( value );
        syncSinglePointBounds( value );
        incrementDataPointCountNonSync();
        noteDataIsPresent();
    }

    /**
     * Nothing is cleared here, so the value carries into the next interval; for example, 120 stays
     * 120.
     */
    protected void doResetCombiningGatherer( long whenInMillis ) {
    }

    protected void doReinitializeCombiningGatherer() {
        directSetLongValue( 0 );
        directSetLongMinimum( 0 );
    }
}
