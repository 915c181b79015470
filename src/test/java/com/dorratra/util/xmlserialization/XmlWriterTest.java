package com.dorratra.util.xmlserialization;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.junit.Test;

public class XmlWriterTest {

    /** A number wrapper field is written as text, like a primitive field. */
    @Test
    public void writesNumberWrapperFieldAsText() throws Exception {
        StringWriter out = new StringWriter();

        new XmlWriter(out).writeElement("Sample", new Sample());

        assertTrue(out.toString(), out.toString().contains("<Field Name=\"Count\" Type=\"java.lang.Integer\"><Value>5</Value></Field>"));
    }

    private static final class Sample implements IXmlizable {
        private Integer fCount = Integer.valueOf(5);
    }
}
