/*
 * Records each string event in a harvest period and reports one timesliced value per string.
 * addString keeps the strings in a list capped at kAccumulatedStringsLimit and drops the oldest
 * when the list is full. A reset only sets a flag, so the next insert does the clearing. A harvest
 * yields either an absent value, a single present-but-empty value, or one value per stored string,
 * each spanning the whole period. Aggregates that carry data points feed back through addString.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.List;

public class StringEveryEventGatherer extends AEveryEventGatherer {
    private List fAccumulatedStrings;
    private boolean fClearStringsOnNextInsert;

    /**
     * if more than this number of strings happen in a single harvest period,
     * keep only the most recent ones.
     */
    public static final int kAccumulatedStringsLimit = 5;

    public StringEveryEventGatherer( int typeCookie, long startTimestampInMillis )
    {
        super( typeCookie, startTimestampInMillis );
        Assertion.wilyAssert( false );
        fAccumulatedStrings = new ArrayList( kAccumulatedStringsLimit );
    }

    public synchronized void addString( String newString )
    {
        // Clearing or trimming happens before the add, so the list never exceeds the limit. With 5
        // strings stored, a sixth removes index 0 and leaves 5.
        clearOnInsert();
        fAccumulatedStrings.add( newString );
        noteDataIsPresent();
        newDataPointsReceived();
    }

    protected ATimeslicedValue[] doHarvestEveryEventArray( long whenInMillis, BlameStackSnapshot blameSnapshot ) {
        ATimeslicedValue[] resultArray;

        if ( isDataAbsent() ) {
            // absent data is given the full time for an interval.
            resultArray = new ATimeslicedValue[] { new StringTimeslicedValue(
                getESETypeCookie(),
                getStartTimestampInMillis(),
                whenInMillis,
                blameSnapshot,
                true ) };  // no data present
        } else if ( fAccumulatedStrings.size() == 0 ) {
            // present, but no events happened: a single value spanning the
            // full length of the harvest period.
            resultArray = new ATimeslicedValue[] { new StringTimeslicedValue(
                getESETypeCookie(),
                getStartTimestampInMillis(),
                whenInMillis,
                blameSnapshot,
                false  // data is not absent
                ) };
        } else {
            // Every value gets the same start and stop times, and the strings keep their insertion
            // order.
            resultArray = new ATimeslicedValue[ fAccumulatedStrings.size() ];
            for ( int x = 0; x < fAccumulatedStrings.size(); x++ ) {
                resultArray[ x ] = new StringTimeslicedValue(
                    getESETypeCookie(),
                    getStartTimestampInMillis(),
                    whenInMillis,
                    blameSnapshot,
                    ( String )fAccumulatedStrings.get( x ) );
            }
        }

        return resultArray;
    }

    protected void doResetEveryEventGatherer( long whenInMillis ) {
        // The list is left in place here and is emptied by the next addString.
        fClearStringsOnNextInsert = true;
    }

    protected void doReinitialize() {
    }

    private void clearOnInsert()
    {
        // The clear branch takes priority over trimming, so the first insert after a reset leaves
        // exactly one string.
        if ( fClearStringsOnNextInsert ) {
            fClearStringsOnNextInsert = false;
            fAccumulatedStrings.clear();
        } else if ( fAccumulatedStrings.size() >= kAccumulatedStringsLimit ) {
            fAccumulatedStrings.remove( 0 );
        }
    }

    protected void doAcceptAggregateTimeslicedValue( IMetricDataValue value ) throws IncompatibleTypesException {
        // Zero-count aggregates return before the cast, so even a mismatched type raises no
        // exception in that case.
        if( value.getDataPointCount() == 0 )
            return;             // values without data points are ignored
        StringTimeslicedValue stringValue = StringTimeslicedValue.checkedCast( value );
        // addString takes the object's lock and applies the same cap, so forwarded strings count
        // as fresh events.
        addString( stringValue.getString() );
    }
}
