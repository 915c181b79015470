/*
 * Checks that a buffered feedback channel holds info and warn messages while buffering is on,
 * writes them in order when buffering is turned off, and passes later messages straight through.
 */
package com.dorratra.util.feedback;

import static org.junit.Assert.assertEquals;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.org.apache.log4j.PatternLayout;
import com.dorratra.org.apache.log4j.WriterAppender;

import java.io.StringWriter;

import org.junit.Test;

public class ABufferedApplicationFeedbackChannelTest {

    /** Held messages come out in order when buffering stops; later ones go straight through. */
    @Test
    public void holdsMessagesUntilBufferingStops() {
        ABufferedApplicationFeedbackChannel channel = new ABufferedApplicationFeedbackChannel("BufferTest", "held") {};
        StringWriter log = new StringWriter();
        // The assertions show messages reach the logger "BufferTest.held"; "%m;" prints each
        // message followed by a semicolon.
        Logger.getLogger("BufferTest.held").addAppender(new WriterAppender(new PatternLayout("%m;"), log));

        channel.setShouldBuffer(true);
        channel.info("one");
        channel.warn("two");
        assertEquals("", log.toString());

        channel.setShouldBuffer(false);
        assertEquals("one;two;", log.toString());
        channel.info("three");
        assertEquals("one;two;three;", log.toString());
    }
}
