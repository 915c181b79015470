package com.dorratra.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5EncoderTest {

    /** Each digest byte is printed without padding, so the 0x01 byte of "abc" shows as "1". */
    @Test
    public void encodesDigestAsUnpaddedHex() throws Exception {
        // A padded encoding would have 32 hex digits; this one has 31.
        assertEquals("90150983cd24fb0d6963f7d28e17f72", new MD5Encoder().encode("abc"));
    }
}
