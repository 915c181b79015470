/*
 * Round-trips a correlation-parameter map through the Base64 text form and expects an equal map
 * back. It then adds a Date and expects the byte form to be refused, with the Date's class name
 * reported.
 */
package com.dorratra.isengard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

public class SerializationUtilsTest {

    /** The correlation parameters (Strings and ArrayLists in a HashMap) read back; a map holding another class does not. */
    @Test
    public void readsOnlyTheClassesOfCorrelationParameters() throws Exception {
        HashMap params = new HashMap();
        params.put("TxnTraceId", "abc");
        params.put("Queries", new ArrayList(Arrays.asList(new String[] { "a", "b" })));
        // The map holds a String value and an ArrayList of Strings, the only kinds
        // SerializationUtils reads back.
        assertEquals(params, SerializationUtils.getSerializableObjectFromString(SerializationUtils.serializableObjectToString(params)));
        // java.util.Date is Serializable but is not among the readable classes, HashMap and
        // ArrayList.
        params.put("CallerTimestamp", new Date(0));
        try {
            SerializationUtils.getSerializableObjectFromByteArray(SerializationUtils.serializableObjectToByteArray(params));
            fail();
        } catch (InvalidClassException e) {
            // InvalidClassException.classname carries the refused class, here the Date inside the
            // map.
            assertEquals("java.util.Date", e.classname);
        }
    }
}
