package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

/**
 * Sums the value, min and max of each absorbed aggregate, so the bounds are sums of the children's
 * bounds, not the extremes of a sample.
 */
public class IntegerSummingGatherer extends AIntegerCombiningGatherer {
    private int fMin;
    private int fMax;
    private int fValue;


    public IntegerSummingGatherer(int eseTypeCookie, long latestTimestamp) {
        super(eseTypeCookie, latestTimestamp);
        reset();
        Assertion.wilyAssert(false);
    }

    
    protected void doAcceptAggregateIntegerTimeslicedValue(IntegerTimeslicedValue typedAggregate) {
        // NB that we do NOT note this node as having data -- we don't really care
        // at this node whether or not the data is currently present.  We
        // are only about gathering it for if it becomes present later.
        addToDataPointCount(typedAggregate.getDataPointCount());  

        // This is int arithmetic with no overflow check; a large total wraps.
        fValue += typedAggregate.getValue();

        fMin += typedAggregate.getMinimum();

        fMax += typedAggregate.getMaximum();
    }


    public int getIntValue() {
        return fValue;
    }


    public int getIntMinimum() {
        return fMin;
    }


    public int getIntMaximum() {
        return fMax;
    }


    protected void directSetIntMinimum(int newMinimum) {
        fMin = newMinimum;
    }


    protected void directSetIntMaximum(int newMax) {
        fMax = newMax;
    }


    /**
     * Sums start over every tick, so each harvest covers one interval.
     */
    protected void doResetCombiningGatherer(long tickTimestamp) {
        reset();
    }


    protected void doReinitializeCombiningGatherer() {
        reset();
    }


    private void reset() {
        fMin = 0;
        fMax = 0;
        fValue = 0;
    }
}
