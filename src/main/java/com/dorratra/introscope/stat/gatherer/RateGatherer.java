/*
 * Turns counted incidents into a per-second rate for each interval. Incidents add to the base
 * class data point count. At harvest, doCombiningHarvest multiplies that count by 1000 and divides
 * by the milliseconds since the interval start. The result is reported as an int that also serves
 * as min and max. Aggregates contribute only their counts. The static aggregateByTime sums the
 * counts of two consecutive slices and recomputes the rate over their joined span.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

public class RateGatherer extends ACombiningGatherer {
    public RateGatherer( int typeCookie, long startTimestampInMillis )
    {
        super( typeCookie, startTimestampInMillis );
        Assertion.wilyAssert( false );
    }

    protected void doResetCombiningGatherer( long whenInMillis ) {
    }

    protected void doReinitializeCombiningGatherer() {
    }

    protected ATimeslicedValue doCombiningHarvest( long finalInMillis, BlameStackSnapshot blameSnapshot ) {
        if ( isDataAbsent() ) {
            return new IntegerTimeslicedValue(
                getESETypeCookie(),
                getStartTimestampInMillis(),
                finalInMillis,
                blameSnapshot,
                true ); // no data present
        }

        // The zero check below guards the division when the harvest time equals the start time.
        long elapsedMS = finalInMillis - getStartTimestampInMillis();

        int ratePerSecond;

        if ( elapsedMS == 0 ) {
            ratePerSecond = 0;     // elapsed time is zero
        } else {
            // For example, 30 points over 15000 ms give 30000 / 15000 = 2 per second. Integer
            // division drops fractions, so 1 point over 1500 ms gives 0. The cast to int truncates
            // very large results.
            ratePerSecond = ( int )( ( getDataPointCount() * 1000 ) / elapsedMS );
        }

        IntegerTimeslicedValue result = new IntegerTimeslicedValue(
            getESETypeCookie(),
            getStartTimestampInMillis(),
            finalInMillis,
            blameSnapshot,
            getDataPointCount(),       // data point count
            false,          // not absent
            ratePerSecond,  // value
            ratePerSecond,  // min
            ratePerSecond); // max

        return result;
    }

    protected void doAcceptAggregateTimeslicedValue( IMetricDataValue value ) throws IncompatibleTypesException {
        // Only the count is taken from the aggregate. The rate is recomputed at harvest from the
        // summed count.
        addToDataPointCount( value.getDataPointCount() );
    }

    /**
     * Counts a single incident, such as one method invocation; no times
     * are measured.
     *
     * THREAD SAFE
     */
    public synchronized void addSingleIncident()
    {
        incrementDataPointCountNonSync();
        noteDataIsPresent();
    }

    /**
     * Same as above method, but counts many incidents at once.
     *
     * THREAD SAFE
     */
    public synchronized void addBatchIncidents( int incidentCount )
    {
        addToDataPointCount( incidentCount );
        // Unlike addSingleIncident, this also calls newDataPointsReceived after adding the whole
        // batch to the count.
        newDataPointsReceived();
        noteDataIsPresent();
    }

    /**
     * Combines two consecutive values into one covering both time ranges.
     */
    static public IMetricDataValue aggregateByTime( IMetricDataValue pvalue1, IMetricDataValue pvalue2 ) {
        // Both arguments must be int timesliced values; any other type throws ClassCastException.
        IntegerTimeslicedValue value1 = ( IntegerTimeslicedValue )pvalue1;
        IntegerTimeslicedValue value2 = ( IntegerTimeslicedValue )pvalue2;
        // If either slice is absent, the result comes from absentInt and nothing is combined.
        if( value1.dataIsAbsent() || value2.dataIsAbsent() )
            return absentInt( value1, value2 );

        long count =
            value1.getDataPointCount() + value2.getDataPointCount();
        // Min and max are the extremes of the two slices' own rates, not of the recomputed rate.
        int min =
            Math.min( value1.getMinimum(), value2.getMinimum() );
        int max =
            Math.max( value1.getMaximum(), value2.getMaximum() );

        // recompute the rate over the combined time range
        long elapsedMS =
            value2.getStopTimestampInMillis() - value1.getStartTimestampInMillis();

        int value;

        if ( elapsedMS == 0 ) {
            value = 0;     // elapsed time is zero
        } else {
            // For example, counts 10 and 20 over a span from 0 to 10000 ms give 30000 / 10000 = 3
            // per second.
            value =
                ( int )( ( count * 1000 ) / elapsedMS );
        }

        IMetricDataValue result =
            new IntegerTimeslicedValue
            ( value1.getType(),
              value1.getStartTimestampInMillis(),
              value2.getStopTimestampInMillis(),
              null,
              count,
              false,
              value,
              min,
              max );

        return result;
    }
}
