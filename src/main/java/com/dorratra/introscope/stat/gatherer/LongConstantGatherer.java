/*
 * Holds one long value that each harvest reports unchanged, or reports as absent until data has
 * been noted. The three-argument constructor marks data present and stores the value at once.
 * Because the setter is private, any later value arrives only through
 * doAcceptAggregateTimeslicedValue, which copies it out of an incoming long timesliced value.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

public class LongConstantGatherer extends AConstantGatherer {
    private long fValue;

    public LongConstantGatherer( int typeCookie, long startTimestampInMillis )
    {
        super( typeCookie, startTimestampInMillis );
    }

    public LongConstantGatherer( int typeCookie, long startTimestampInMillis, long constantValue )
    {
        super( typeCookie, startTimestampInMillis );
        noteDataIsPresent();
        setLongValue( constantValue );
    }

    public long getLongValue()
    {
        return fValue;
    }

    private void setLongValue( long newValue )
    {
        fValue = newValue;
    }

    protected ATimeslicedValue doConstantHarvest( long whenInMillis, BlameStackSnapshot blameSnapshot )
    {
        // With no data noted, the result covers the same start-to-harvest span but carries the
        // absent flag instead of a number, so a missing value is not reported as zero.
        if ( isDataAbsent() ) {
            return new LongTimeslicedValue(
                getESETypeCookie(),
                getStartTimestampInMillis(),
                whenInMillis,
                blameSnapshot,
                true ); // no data present
        }

        return new LongTimeslicedValue(
            getESETypeCookie(),
            getStartTimestampInMillis(),
            whenInMillis,
            blameSnapshot,
            getLongValue() );
    }

    protected void doAcceptAggregateTimeslicedValue( IMetricDataValue value ) throws IncompatibleTypesException {
        // checkedCast throws IncompatibleTypesException for a value of another type before
        // setLongValue runs, which leaves fValue unchanged.
        LongTimeslicedValue typedValue = LongTimeslicedValue.checkedCast( value );
        setLongValue( typedValue.getValue() );
    }
}
