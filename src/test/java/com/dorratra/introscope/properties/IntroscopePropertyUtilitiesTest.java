package com.dorratra.introscope.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IntroscopePropertyUtilitiesTest {

    /** The value runs from the first '=' on; entries without a key are skipped. */
    @Test
    public void setsSystemPropertiesFromAgentArguments() {
        // The empty entry and the trailing comma add nothing. test.utilities.c has no '=', so it
        // sets no property either.
        IntroscopePropertyUtilities.loadSystemProperties("test.utilities.a=1,test.utilities.b=x=y,,test.utilities.c,");
        assertEquals("1", System.getProperty("test.utilities.a"));
        assertEquals("x=y", System.getProperty("test.utilities.b"));
        assertNull(System.getProperty("test.utilities.c"));
    }
}
