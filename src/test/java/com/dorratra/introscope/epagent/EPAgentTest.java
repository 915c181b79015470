/*
 * Starts the agent's main once for the class on a daemon thread with a temporary properties file,
 * then feeds it data through parseResults, HTTP requests and a raw socket. Shared state is the two
 * ports in static fields, the EPAgent instance from GetInstance and the agent from AgentShim with
 * value retrieval switched on. awaitValue polls that agent for each metric's current value, since
 * a value need not be visible right after it is sent.
 */
package com.dorratra.introscope.epagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.epagent.api.EventRecorder;
import com.dorratra.introscope.epagent.api.LongAverageDataRecorder;
import com.dorratra.introscope.epagent.api.StringEventDataRecorder;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the agent as its main starts it, with the network and HTTP ports and one class plugin, and
 * reads back through the agent core what it recorded.
 */
public class EPAgentTest {

    /** The class plugin: prints one metric line to the stream the agent reads. */
    public static class Plugin {
        /**
         * The properties name this class with the argument "Runs", so it prints
         * "Test|Class:Runs=1", which parsesEachLineForm waits for.
         */
        public static void main(String[] args, PrintStream out) {
            out.println("Test|Class:" + args[0] + "=1");
        }
    }

    private static int sNetworkPort;
    private static int sHttpPort;

    @BeforeClass
    public static void startAgent() throws Exception {
        // Each port is one the OS reported free; freePort closes it again so the agent can bind
        // the number.
        sNetworkPort = freePort();
        sHttpPort = freePort();
        File props = File.createTempFile("epagent", ".properties");
        props.deleteOnExit();
        Writer w = new FileWriter(props);
        // Sets the two ports and one stateless plugin named CLASS, run every 60 seconds.
        w.write("introscope.epagent.config.networkDataPort=" + sNetworkPort + "\n"
            + "introscope.epagent.config.httpServerPort=" + sHttpPort + "\n"
            + "introscope.epagent.plugins.stateless.names=CLASS\n"
            + "introscope.epagent.stateless.CLASS.class=" + Plugin.class.getName() + " Runs\n"
            + "introscope.epagent.stateless.CLASS.delayInSeconds=60\n");
        w.close();
        // A profile path already set in this JVM is left in place.
        if (System.getProperty("com.dorratra.introscope.agentProfile") == null) {
            System.setProperty("com.dorratra.introscope.agentProfile", new File(EPAgentTest.class.getResource("/epagent/test.profile").toURI()).getPath());
        }
        // Switched on before main starts, so values recorded from then on can be read back in
        // awaitValue.
        AgentShim.getAgent().debug_setRetrievingValues(true);
        System.setProperty("com.dorratra.introscope.epagent.properties", props.getPath());
        // main runs on a daemon thread so it does not keep the JVM alive once the tests end.
        Thread main = new Thread() {
            public void run() {
                EPAgent.main(new String[0]);
            }
        };
        main.setDaemon(true);
        main.start();
        // Waits up to 300 × 100 ms = 30 s for the HTTP port to accept a connection; if it never
        // does, setup returns without error and the tests fail later.
        for (int i = 0; i < 300; i++) {
            try {
                new Socket("localhost", sHttpPort).close();
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void parsesEachLineForm() throws Exception {
        EPAgent agent = EPAgent.GetInstance();
        // Plain "name=value" line form.
        agent.parseResults("test", "Test|Line:Count=42");
        assertEquals("42", awaitValue("Test|Line:Count", "42"));
        assertTrue(agent.parseResults("test", "Test|Line:Status=ok") instanceof StringEventDataRecorder);
        assertTrue(agent.parseResults("test", "<metric type=\"longaverage\" name=\"Test|Xml:Average\" value=\"7\"/>") instanceof LongAverageDataRecorder);
        assertEquals("7", awaitValue("Test|Xml:Average", "7"));
        // Query form of an event; "%7C" in the resource decodes to "|".
        assertEquals("Login", ((EventRecorder) agent.parseResults("test", "event: type=Login&resource=Test%7CLogin&duration=5")).getEventType());
        assertTrue(agent.parseResults("test", "<event resource=\"Test|Event\" duration=\"3\"><param name=\"a\" value=\"b\"/></event>") instanceof EventRecorder);
        // The plugin's line reaches the agent without any call from the test.
        assertEquals("1", awaitValue("Test|Class:Runs", "1"));
    }

    @Test
    public void rejectsBadValuesTypesAndData() {
        EPAgent agent = EPAgent.GetInstance();
        // Rejected for a non-numeric value, then for an unknown type, a line with no "=" and an
        // event with no type.
        assertNull(agent.parseResults("test", "<metric type=\"IntCounter\" name=\"Test|Bad:Value\" value=\"x\"/>"));
        assertNull(agent.parseResults("test", "<metric type=\"NoSuchType\" name=\"Test|Bad:Type\" value=\"1\"/>"));
        assertNull(agent.parseResults("test", "Test|Bad:NoValue"));
        assertNull(agent.parseResults("test", "event: resource=Test|NoType"));
    }

    @Test
    public void rejectsAnEventWithoutDataOrResource() {
        EPAgent agent = EPAgent.GetInstance();
        assertNull(agent.parseResults("test", "event: "));
        assertNull(agent.parseResults("test", "<event duration=\"3\"/>"));
    }

    @Test
    public void httpServerAnswers200And400() throws Exception {
        // A complete query answers 200; a non-numeric value and a missing metricValue each answer
        // 400.
        assertEquals(200, get("/?metricType=IntCounter&metricName=Test%7CHttp:Value&metricValue=5"));
        assertEquals("5", awaitValue("Test|Http:Value", "5"));
        assertEquals(400, get("/?metricType=IntCounter&metricName=Test%7CHttp:Bad&metricValue=x"));
        assertEquals(400, get("/?metricType=IntCounter&metricName=Test%7CHttp:Value"));
    }

    @Test
    public void networkServerReadsLinesAndXml() throws Exception {
        Socket s = new Socket("localhost", sNetworkPort);
        // The blank line between the two metrics is expected to be skipped; both are sent in one
        // write and the socket is closed.
        s.getOutputStream().write("Test|Net:Line=3\n\n<metric type=\"IntCounter\" name=\"Test|Net:Xml\" value=\"4\"/>\n".getBytes());
        s.close();
        assertEquals("3", awaitValue("Test|Net:Line", "3"));
        assertEquals("4", awaitValue("Test|Net:Xml", "4"));
    }

    private static int get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + sHttpPort + path).openConnection();
        return c.getResponseCode();
    }

    /** The metric's current value, waiting up to five seconds for the expected one. */
    private static String awaitValue(String metric, String expected) throws Exception {
        String value = null;
        // At most 50 tries with 100 ms pauses, about five seconds; returns the last value seen, or
        // null if none was read.
        for (int i = 0; i < 50 && !expected.equals(value); i++) {
            try {
                ATimeslicedValue[] values = AgentShim.getAgent().debug_retrieveCurrentValues(AgentMetric.lookupUniqueNameAgentMetric(metric));
                if (values.length > 0 && values[0].hasDataPoints()) {
                    value = values[0].getValueAsString();
                }
            } catch (MetricNotFoundException notYet) {
            }
            // Once the expected value is seen the sleep is zero, so a match returns without delay.
            Thread.sleep(expected.equals(value) ? 0 : 100);
        }
        return value;
    }

    private static int freePort() throws Exception {
        // Port 0 asks the OS for any free port.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }
}
