/*
 * Holds one string that each harvest reports unchanged, or reports as absent until data has been
 * noted. The three-argument constructor chains to the two-argument one, then marks data present
 * and stores the string. setStringValue is public, and incoming string aggregates overwrite the
 * stored string through it.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;

public class StringConstantGatherer extends AConstantGatherer {
    private String fValue;

    public StringConstantGatherer( int typeCookie, long startTimestampInMillis )
    {
        super( typeCookie, startTimestampInMillis );
    }

    public StringConstantGatherer( int typeCookie, long startTimestampInMillis, String constantString )
    {
        this( typeCookie, startTimestampInMillis );
        noteDataIsPresent();
        // The string is stored as given, including null, and data is marked present either way.
        setStringValue( constantString );
    }

    public String getStringValue()
    {
        return fValue;
    }

    public void setStringValue( String value )
    {
        fValue = value;
    }

    protected ATimeslicedValue doConstantHarvest( long whenInMillis, BlameStackSnapshot blameSnapshot )
    {
        // With no data noted, the result covers the same start-to-harvest span but carries the
        // absent flag instead of a string.
        if ( isDataAbsent() ) {
            return new StringTimeslicedValue(
                getESETypeCookie(),
                getStartTimestampInMillis(),
                whenInMillis,
                blameSnapshot,
                true ); // no data present
        }

        return new StringTimeslicedValue(
            getESETypeCookie(),
            getStartTimestampInMillis(),
            whenInMillis,
            blameSnapshot,
            getStringValue() );
    }

    protected void doAcceptAggregateTimeslicedValue( IMetricDataValue value ) throws IncompatibleTypesException {
        // checkedCast throws IncompatibleTypesException for a non-string value before anything is
        // stored.
        StringTimeslicedValue typedValue = StringTimeslicedValue.checkedCast( value );
        setStringValue( typedValue.getString() );
    }
}
