/*
 * Checks how the substitution parser expands "${name}" references. A system property is used
 * before the given properties, and a backslash keeps "${x}" literal. An unknown name throws
 * PropertyNotFoundException carrying that name, and malformed references throw
 * IllegalArgumentException.
 */
package com.dorratra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorratra.util.properties.IndexedProperties;

import org.junit.Test;

public class PropertySubstitutionStringParserTest {

    /** A system property wins over the agent properties; an escaped '$' stays literal. */
    @Test
    public void substitutesSystemThenAgentProperties() throws Exception {
        IndexedProperties props = new IndexedProperties();
        props.setProperty("pssp.test.dir", "/agent");
        props.setProperty("pssp.test.name", "app");
        System.setProperty("pssp.test.dir", "/opt");
        try {
            assertEquals("/opt/app/${x}", new PropertySubstitutionStringParser("${pssp.test.dir}/${pssp.test.name}/\\${x}", props).toString());
        } finally {
            // Cleared in finally so the property cannot leak into later tests in the same JVM.
            System.clearProperty("pssp.test.dir");
        }
    }

    @Test
    public void rejectsUnknownAndMalformedProperties() throws Exception {
        try {
            new PropertySubstitutionStringParser("${pssp.test.unknown}", new IndexedProperties());
            fail();
        } catch (PropertyNotFoundException e) {
            assertEquals("pssp.test.unknown", e.getPropertyName());
        }
        // The cases are a "$" not followed by "{", a reference that is never closed, and a "{"
        // nested inside a reference.
        for (String bad : new String[] { "$x", "${open", "${a{b}" }) {
            try {
                new PropertySubstitutionStringParser(bad);
                fail(bad);
            } catch (IllegalArgumentException e) {
                // expected
            }
        }
    }
}
