package com.dorratra.util.bit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitPackingTest {

    /** Values written to a long array at implicit bit indices are read back from the same indices. */
    @Test
    public void implicitIndexReadReturnsWrittenValues() {
        long[] bits = new long[3];
        BitPacking.writeLong(bits, 0, 5, 21L);
        BitPacking.writeLong(bits, 5, 12, 0xABCL);
        BitPacking.writeLong(bits, 60, 20, 0x9ABCDL);
        BitPacking.writeLong(bits, 80, 64, 0x123456789ABCDEF0L);

        assertEquals(21L, BitPacking.readLong(bits, 0L, 5));
        assertEquals(0xABCL, BitPacking.readLong(bits, 5L, 12));
        assertEquals(0x9ABCDL, BitPacking.readLong(bits, 60L, 20));
        assertEquals(0x123456789ABCDEF0L, BitPacking.readLong(bits, 80L, 64));
    }
}
