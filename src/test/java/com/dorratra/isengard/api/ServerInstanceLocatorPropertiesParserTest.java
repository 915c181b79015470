/*
 * Checks that the parser builds a server locator from properties whose keys carry the server
 * identifier as a suffix, and that it rejects a server with no port and a configured socket
 * factory class of the wrong type. Each failure is an IsengardException whose message names the
 * cause.
 */
package com.dorratra.isengard.api;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.postofficehub.link.net.DefaultSocketFactory;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import org.junit.Test;

import java.util.Collections;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ServerInstanceLocatorPropertiesParserTest {
    /**
     * Warnings and above go to standard output under the name test.
     */
    private final SystemOutFeedbackChannel fFeedback = new SystemOutFeedbackChannel("test", SeverityLevel.WARN);

    /** The keys the agent's failover policy factory makes for a server with the identifier em1. */
    @Test
    public void readsTheKeysOfOneServer() throws Exception {
        Properties p = new Properties();
        // The spaces around the host are trimmed, as the expected text collector:5002 shows.
        p.setProperty("transport.tcp.host.em1", " collector ");
        p.setProperty("transport.tcp.port.em1", "5002");
        // The unsuffixed host is ignored once the identifier em1 is given, so the locator still
        // names collector.
        p.setProperty("transport.tcp.host", "other");
        p.setProperty("transport.tcp.local.port.em1", "7000");
        p.setProperty("client.enabled.channel.em1", "default");
        // String is not a DefaultSocketFactory subclass, so the first parse must throw.
        p.setProperty("client.socketfactory.em1.default", "java.lang.String");
        try {
            new ServerInstanceLocatorPropertiesParser(p, true, "em1", fFeedback);
            fail();
        } catch (IsengardException e) {
            assertEquals("java.lang.String is not a socket factory", e.getMessage());
        }
        p.setProperty("client.socketfactory.em1.default", Factory.class.getName());
        // This constructor form also takes a list holding Factory; the resulting locator builds
        // instances of the configured factory class.
        ServerInstanceLocator locator = new ServerInstanceLocatorPropertiesParser(p, true, "em1",
                Collections.singletonList(Factory.class), fFeedback).getServerInstanceLocator();
        // The text is host:port followed by the enabled channel name in parentheses.
        assertEquals("collector:5002 (default)", locator.toString());
        assertEquals(7000, locator.getLocalPort());
        assertEquals(Factory.class, locator.createSocketFactory().getClass());
    }

    @Test
    public void aServerNeedsAPort() {
        Properties p = new Properties();
        p.setProperty("transport.tcp.host", "localhost");
        try {
            // With a null identifier the plain keys are read, and without transport.tcp.port the
            // constructor throws.
            new ServerInstanceLocatorPropertiesParser(p, true, null, fFeedback);
            fail();
        } catch (IsengardException e) {
            assertEquals("No value set in transport.tcp.port", e.getMessage());
        }
    }

    /**
     * Public and static so it can be named by class name, and a DefaultSocketFactory subclass so
     * the type check passes.
     */
    public static class Factory extends DefaultSocketFactory {
    }
}
