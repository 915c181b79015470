package com.dorratra.introscope.agent.trace.cas;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.trace.hc2.AtomicCountMetricGathererWrapper;

import org.junit.Test;

public class SharedDataStructuresTest {

    /** Folds each value into the element as a combined value. */
    private static final IUpdater kCombiner = new IUpdater() {
        public void update(IGathererElement metricStruct, long value, long startTime, long endTime) {
            update(metricStruct, value, startTime);
        }

        public void update(IGathererElement metricStruct, long value, long startTime) {
            metricStruct.combineValue(value);
        }
    };

    /** A harvest read returns what was recorded since the last read, and a consumed value is gone afterwards. */
    @Test
    public void casRepositoryReadReturnsTheRecordedValues() {
        IRepository repository = new SharedDataStructureCAS2(
            new AtomicCountMetricGathererWrapper(true, new DoubleIntInLong(), new DoubleIntInLong()));
        repository.update(kCombiner, 3, 1000L, 0);
        repository.update(kCombiner, 4, 1000L, 0);

        ISharedElement read = repository.read();
        assertEquals(7, read.getValue());
        assertEquals(2, read.getCount());

        ISharedElement next = repository.read();
        assertEquals(0, next.getValue());
        assertEquals(0, next.getCount());
    }
}
