/*
 * Sums long aggregates arriving from other sources. Value, minimum and maximum are each added
 * field by field, and data point counts are added too. All three fields start at 0 and return to 0
 * on both reset and reinitialize.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

public class LongSummingGatherer extends ALongCombiningGatherer {
    private long fMin;
    private long fMax;
    private long fValue;

    public LongSummingGatherer( int typeCookie, long startTimestampInMillis )
    {
        super( typeCookie, startTimestampInMillis );
        reset();
    }

    protected void doAcceptAggregateLongTimeslicedValue(
        LongTimeslicedValue typedAggregate )
    {
        addToDataPointCount( typedAggregate.getDataPointCount() );
        // Long addition wraps on overflow without raising an error.
        fValue += typedAggregate.getValue();
        // Minimum and maximum are summed, not compared. Aggregates with minimums 1 and 4 give fMin
        // 5.
        fMin += typedAggregate.getMinimum();
        fMax += typedAggregate.getMaximum();
    }

    public long getLongValue()
    {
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

    protected void doResetCombiningGatherer( long whenInMillis ) {
        reset();
    }

    protected void doReinitializeCombiningGatherer() {
        reset();
    }

    private void reset()
    {
        fMin = 0;
        fMax = 0;
        fValue = 0;
    }
}
