package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

/** 
 * A gatherer that just records a constant int value. Will absorb any timesliced value fed in -- just keeps the value from the last timesliced value absorbed. */
public class IntegerConstantGatherer extends AConstantGatherer {
    /**
     * Holds only the most recently absorbed value; earlier values are overwritten, not combined.
     */
    private int fValue;


    public IntegerConstantGatherer(int eseTypeCookie, long latestTimestamp) {
        super(eseTypeCookie, latestTimestamp);
        Assertion.wilyAssert(isDataAbsent());
    }
    
    
    /**
     * Marks data present before storing the value, so a harvest returns this value rather than an
     * absent slice.
     */
    public IntegerConstantGatherer(int eseTypeCookie, long latestTimestamp, int value) {
        this(eseTypeCookie, latestTimestamp);
        noteDataIsPresent();
        setIntValue(value);
    }
    
    
    public int getIntValue() {
        return fValue;
    }
    
    
    private void setIntValue(int newValue) {
        fValue = newValue;
    }
    
    
    /**
     * If nothing was ever recorded, this returns an absent-data slice instead of reporting the
     * default 0.
     */
    protected ATimeslicedValue doConstantHarvest(long latestTimestamp, BlameStackSnapshot blameStack) {
        if (isDataAbsent())
            return new IntegerTimeslicedValue(getESETypeCookie(), getStartTimestampInMillis(), latestTimestamp, blameStack, true);
        else
            return new IntegerTimeslicedValue(getESETypeCookie(), getStartTimestampInMillis(), latestTimestamp, blameStack, getIntValue());
    }


    /**
     * Throws IncompatibleTypesException if the aggregate is not an IntegerTimeslicedValue; the
     * stored value is then left unchanged.
     */
    protected void doAcceptAggregateTimeslicedValue(IMetricDataValue aggregateToAbsorb) throws IncompatibleTypesException {
        // just absorb the last value added.  That's all we care about.
        IntegerTimeslicedValue typedAggregate = IntegerTimeslicedValue.checkedCast(aggregateToAbsorb);
        // This does not mark data as present, so absorbing alone still harvests as absent until a
        // value is set.
        setIntValue(typedAggregate.getValue());
    }
}
