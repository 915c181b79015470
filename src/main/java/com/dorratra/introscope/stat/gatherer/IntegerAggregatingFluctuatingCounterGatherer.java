/*
 * Subclass of IntegerFluctuatingCounterGatherer that adds no fields or methods; its constructor
 * forwards the type cookie and start timestamp to the parent.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.wilyassert.Assertion;

public class IntegerAggregatingFluctuatingCounterGatherer extends IntegerFluctuatingCounterGatherer {

    public IntegerAggregatingFluctuatingCounterGatherer(int typeCookie,
                                                        long startTimestamp) {
        super(typeCookie, startTimestamp);
        Assertion.wilyAssert(false);
    }
}
