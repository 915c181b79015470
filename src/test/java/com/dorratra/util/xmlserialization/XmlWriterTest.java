/*
 * Writes small IXmlizable objects with XmlWriter.writeElement into a StringWriter and checks that
 * the XML holds the expected fragments for a boxed number field, for null, primitive and string
 * elements of arrays and lists, and for a field name without the f prefix.
 */
package com.dorratra.util.xmlserialization;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class XmlWriterTest {

    /** A number wrapper field is written as text, like a primitive field. */
    @Test
    public void writesNumberWrapperFieldAsText() throws Exception {
        StringWriter out = new StringWriter();

        new XmlWriter(out).writeElement("Sample", new Sample());

        // Field fCount appears as Name="Count": the leading f is dropped, while Type is the
        // declared wrapper class.
        assertTrue(out.toString(), out.toString().contains("<Field Name=\"Count\" Type=\"java.lang.Integer\"><Value>5</Value></Field>"));
    }

    /** Null, primitive and string elements of arrays and lists are written as text elements. */
    @Test
    public void writesNullPrimitiveAndStringElementsAsText() throws Exception {
        StringWriter out = new StringWriter();

        new XmlWriter(out).writeElement("Sample", new Elements());

        String xml = out.toString();
        assertTrue(xml, xml.contains("<Array Length=\"2\"><Object Type=\"java.lang.Integer\">1</Object><Object Type=\"java.lang.Integer\">2</Object></Array>"));
        // A null element is written as an Object with NULL text and no Type attribute.
        assertTrue(xml, xml.contains("<Array Length=\"2\"><Object Type=\"java.lang.String\">a</Object><Object>NULL</Object></Array>"));
        assertTrue(xml, xml.contains("<List Length=\"2\"><Object>NULL</Object><Object Type=\"java.lang.String\">b</Object></List>"));
    }

    /** A field name without the f prefix is written as it is. */
    @Test
    public void keepsFieldNameWithoutPrefix() throws Exception {
        StringWriter out = new StringWriter();

        new XmlWriter(out).writeElement("Sample", new Unprefixed());

        // Here the name is not shortened, unlike fCount above, since it lacks the f prefix.
        assertTrue(out.toString(), out.toString().contains("<Field Name=\"count\" Type=\"int\"><Value>3</Value></Field>"));
    }

    private static final class Sample implements IXmlizable {
        private Integer fCount = Integer.valueOf(5);
    }

    private static final class Elements implements IXmlizable {
        private int[] fNumbers = { 1, 2 };
        private String[] fNames = { "a", null };
        private List fList = new ArrayList();

        /**
         * Null first, then "b", matching the element order the List assertion expects.
         */
        Elements() {
            fList.add(null);
            fList.add("b");
        }
    }

    private static final class Unprefixed implements IXmlizable {
        private int count = 3;
    }
}
