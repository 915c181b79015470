package com.dorratra.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimestampedDataSetTest {

    /** Before any data point is added, both bounds of the value range are the hole value. */
    @Test
    public void emptyValueRangeIsTheHoleValue() {
        TimestampedDataSet dataSet = new TimestampedDataSet(1000L, 10, 100L, -1.0);
        dataSet.addSeries();

        Range range = dataSet.getDataSetValueRange();

        assertEquals(-1.0, range.getLowerBound(), 0.0);
        assertEquals(-1.0, range.getUpperBound(), 0.0);
    }
}
