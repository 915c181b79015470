/*
 * Keeps a running maximum and minimum of long values over an interval. fValue serves as both the
 * reported value and the maximum. Single int points and non-empty aggregates both go through
 * updateWithData, which can raise fValue and lower fMin. Reset and reinitialize both return the
 * two fields to 0.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

public class LongMaxGatherer extends ALongCombiningGatherer {
    private long fValue;
    private long fMin;

    public LongMaxGatherer( int typeCookie, long startTimestampInMillis )
    {
        super( typeCookie, startTimestampInMillis );
        whackInternalState();
    }

    public long getLongValue() {
        return fValue;
    }

    public long getLongMinimum() {
        return fMin;
    }

    public long getLongMaximum() {
        return fValue;
    }

    protected void directSetLongMinimum( long aMinimum )
    {
        fMin = aMinimum;
    }
    protected void directSetLongMaximum( long aMaximum )
    {
        // Setting the maximum writes fValue, so the value and the maximum can never differ.
        fValue = aMaximum;
    }

    public synchronized void recordOneDataPoint( int data )
    {
        // A single point is passed as both the candidate maximum and the candidate minimum.
        updateWithData( data, data );
        syncSinglePointBounds( data );
        incrementDataPointCountNonSync();
        noteDataIsPresent();
    }

    private void updateWithData( long aMax, long aMin )
    {
        if ( aMax > fValue ) {
            fValue = aMax;
        }

        if ( aMin < fMin ) {
            fMin = aMin;
        }
    }

    protected void
        doAcceptAggregateLongTimeslicedValue( LongTimeslicedValue typedAggregate )
    {
        // An aggregate with no data points returns before any state changes, so its value and
        // minimum cannot move the bounds.
        if( typedAggregate.getDataPointCount() == 0 )
            return;                 // nothing to combine

        long count = typedAggregate.getDataPointCount();
        long value = typedAggregate.getValue();
        long min   = typedAggregate.getMinimum();

        // The aggregate's value is compared against the maximum and its minimum against fMin, so
        // each field is matched with its own side.
        updateWithData( value, min );
        syncAggregateBounds( typedAggregate );
        addToDataPointCount( count );
    }

    protected void doResetCombiningGatherer( long whenInMillis ) {
        whackInternalState();
    }

    protected void doReinitializeCombiningGatherer() {
        whackInternalState();
    }

    private void whackInternalState() {
        directSetLongMinimum( 0 );
        fValue = 0 ;
    }
}
