/*
 * Reports the smallest value seen in each interval, plus min and max bounds, from single int
 * points or incoming long aggregates. Construction, reset and reinitialize all set fReset. The
 * next update then starts from Long.MAX_VALUE, so the first point of a new interval always
 * replaces the old minimum. Until that point arrives, fValue still holds the previous minimum. The
 * static aggregateByTime merges two consecutive slices of this kind into one.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

public class LongFluctuatingMinGatherer extends ALongCombiningGatherer {
    private long fValue;
    private long fMax;
    private long fMin;
    private boolean fReset;

    public LongFluctuatingMinGatherer( int typeCookie, long startTimestampInMillis )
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
        return fMax;
    }

    protected void directSetLongMinimum( long minimum )
    {
        fMin = minimum;
    }
    protected void directSetLongMaximum( long maximum )
    {
        fMax = maximum;
    }

    public synchronized void recordOneDataPoint( int data )
    {
        updateWithData( data );
        syncSinglePointBounds( data );
        incrementDataPointCountNonSync();
        noteDataIsPresent();
    }

    private void updateWithData( long aValue )
    {
        // Starting from Long.MAX_VALUE lets any value win. After a reset with an old minimum of 2,
        // a point of 40 makes fValue 40, not 2.
        if( fReset )
            {
                fValue = Long.MAX_VALUE;
                fReset = false;
            }

        if ( aValue < fValue ) {
            fValue = aValue;
        }
    }

    protected void
        doAcceptAggregateLongTimeslicedValue( LongTimeslicedValue typedAggregate )
    {
        long count = typedAggregate.getDataPointCount();
        long value = typedAggregate.getValue();

        // The aggregate's value competes for the running minimum like a single point does, while
        // its count and its own bounds are merged separately.
        updateWithData( value );
        addToDataPointCount( count );
        syncAggregateBounds( typedAggregate );
    }

    protected void doResetCombiningGatherer( long whenInMillis ) {
        // Both bounds collapse onto the last minimum. fValue itself stays until the next update,
        // when fReset clears it.
        directSetLongMaximum( fValue ); // reset the min and max
        directSetLongMinimum( fValue );
        fReset = true;
    }

    protected void doReinitializeCombiningGatherer() {
        whackInternalState();
    }

    private void whackInternalState() {
        directSetLongMaximum( 0 );
        directSetLongMinimum( 0 );
        fValue = 0 ;
        fReset = true;
    }

    /**
     * Combines two consecutive values into one covering both time ranges.
     */
    static public IMetricDataValue aggregateByTime( IMetricDataValue pvalue1, IMetricDataValue pvalue2 ) {
        // Both arguments must be long timesliced values; any other type throws ClassCastException.
        LongTimeslicedValue value1 = ( LongTimeslicedValue )pvalue1;
        LongTimeslicedValue value2 = ( LongTimeslicedValue )pvalue2;
        // If either slice is absent, the result comes from absentLong and no counts or values are
        // combined.
        if( value1.dataIsAbsent() || value2.dataIsAbsent() )
            return absentLong( value1, value2 );

        long count =
            value1.getDataPointCount() + value2.getDataPointCount();
        long min =
            Math.min( value1.getMinimum(), value2.getMinimum() );
        long max =
            Math.max( value1.getMaximum(), value2.getMaximum() );
        // For example, values 4 and 9 with counts 2 and 3 give value 4 and count 5. The span runs
        // from value1's start to value2's stop, so value1 must be the earlier slice.
        long value = Math.min( value1.getValue(), value2.getValue() );

        return new LongTimeslicedValue
            ( value1.getType(),
              value1.getStartTimestampInMillis(),
              value2.getStopTimestampInMillis(),
              null,  // no blame snapshot
              count, // data point count
              false, // absent
              value, // value
              min,
              max );
    }
}
