/*
 * Two tests of the path that agent data takes to the server. The first starts a server
 * PostOfficeHub on a free port and registers a proxy IAgentBridgeService that records the
 * arguments of each call. It then connects an IsengardClientConnection, pushes a
 * TimesliceAgentCommand through a ReportingQueue and checks what the remote bridge received. The
 * second writes an IntegerTimeslicedValue out with Java serialization and reads it back. The
 * connection and the hub are torn down in finally, so a failed assertion still releases them.
 */
package com.dorratra.introscope.agent.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.MetricTypes;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.introscope.spec.server.beans.agent.ICompressedTimesliceData;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.messageprimitives.service.MessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.thread.DefaultThreadFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TimesliceAgentCommandTest {

    /**
     * A harvest queued for the agent's bridge travels over the link to a bridge in a server hub,
     * which gets back each metric with its value, and the metrics no longer reported.
     */
    @Test
    public void queuedTimesliceReachesTheBridge() throws Exception {
        IModuleFeedbackChannel feedback = new SystemOutFeedbackChannel("test", SeverityLevel.ERROR);
        // Daemon threads keep the hub's and the connection's workers from holding the JVM open.
        DefaultThreadFactory threads = new DefaultThreadFactory(DefaultThreadFactory.kGenerateDaemonThreads);
        PostOfficeHub server = new PostOfficeHub("Server", feedback, threads);
        IsengardClientConnection connection = null;
        try {
            // Port 0 lets the system pick a free port, and the port that listen returns is the one
            // the client connects to.
            int port = server.listen(0);
            final List calls = new ArrayList();
            // The dynamic proxy handles every bridge method the same way, so the test sees the raw
            // arguments of whatever call arrives. Because it returns null, it fits only calls
            // whose result is void or an object.
            IAgentBridgeService recorder = (IAgentBridgeService) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] { IAgentBridgeService.class }, new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            calls.add(args);
                            return null;
                        }
                    });
            // Registering the recorder on the main post office makes it reachable at
            // bridgeService.getAddress(), which the client stub below uses.
            MessageService bridgeService = new MessageService(server.getOrCreatePostOffice(PostOffice.kMainPostOfficeName));
            bridgeService.initialize(IAgentBridgeService.class, recorder);

            connection = new IsengardClientConnection(TransportConfiguration.getDefaultClientConfiguration(),
                    new ServerInstanceLocator("localhost", port), threads, feedback, null);
            connection.connect();
            // A client-side stub for the remote bridge; calls made on it travel over the
            // connection to the recorder in the hub.
            IAgentBridgeService bridge = (IAgentBridgeService) MessageServiceFactory.getService(connection.getPostOffice(),
                    IAgentBridgeService.class, new MessageServiceInfo(bridgeService.getAddress(), "bridge", null));

            // Both entries of the harvest share this 7500 ms frequency.
            Frequency frequency = Frequency.getFrequencyInMillis(7500);
            // The long value 123456789012 is beyond the int maximum of 2147483647, so the expected
            // string below also shows that long values arrive untruncated.
            AgentMetricData[] harvest = new AgentMetricData[] {
                new AgentMetricData(new AgentMetric("Servlets|A:Responses Per Interval", MetricTypes.kIntegerFluctuatingCounter),
                        frequency, new IntegerTimeslicedValue(MetricTypes.kIntegerFluctuatingCounter, 0, 7500, null, 3, false, 3, 1, 2)),
                new AgentMetricData(new AgentMetric("GC Heap:Bytes In Use", MetricTypes.kLongFluctuatingCounter),
                        frequency, new LongTimeslicedValue(MetricTypes.kLongFluctuatingCounter, 0, 7500, null, 1, false, 123456789012L, 123456789012L, 123456789012L)) };
            // A metric that is no longer reported, sent alongside the harvest.
            AgentMetric gone = new AgentMetric("Servlets|B:Responses Per Interval", MetricTypes.kIntegerFluctuatingCounter);

            ReportingQueue queue = new ReportingQueue(null, feedback);
            // A command with a null bridge is refused by add, which returns false, so only the
            // next command is queued.
            assertFalse(queue.add(new TimesliceAgentCommand(null, harvest, new AgentMetric[] { gone }, true), null));
            assertTrue(queue.add(new TimesliceAgentCommand(bridge, harvest, new AgentMetric[] { gone }, true), bridge));
            // The test drives handling by hand: the first call sends the one queued command and
            // returns true, and the second finds nothing queued and returns false.
            assertTrue(queue.handleNextAgentCommand());
            assertFalse(queue.handleNextAgentCommand());

            // Exactly one remote call arrived. Its arguments are the compressed harvest, the
            // metrics that are gone, and the boolean flag.
            assertEquals(1, calls.size());
            Object[] args = (Object[]) calls.get(0);
            Map values = new HashMap();
            // The harvest arrives compressed, and toArray expands it back into metric data so
            // values can be matched by metric name.
            AgentMetricData[] received = ((ICompressedTimesliceData) args[0]).toArray();
            for (int i = 0; i < received.length; i++) {
                values.put(received[i].getAgentMetric().getAttributeURL(), received[i].getDataValue().getValueAsString());
            }
            Map expected = new HashMap();
            expected.put("Servlets|A:Responses Per Interval", "3");
            expected.put("GC Heap:Bytes In Use", "123456789012");
            // Map equality ignores order, so the check does not depend on the order the compressed
            // data keeps.
            assertEquals(expected, values);
            assertEquals("Servlets|B:Responses Per Interval", ((AgentMetric[]) args[1])[0].getAttributeURL());
            // The trailing true given to the command arrives as the third argument.
            assertEquals(Boolean.TRUE, args[2]);
        } finally {
            // Null when something failed before the connection was built.
            if (connection != null) {
                connection.tearDownConnection();
            }
            server.close();
        }
    }

    /**
     * A zero-count slice of a type that treats a zero count as a hole, sent outside the compressed
     * lists (e.g. with its own start time), is still a hole when read back.
     */
    @Test
    public void zeroCountSliceOfAHoleTypeStaysAbsentWhenRead() throws Exception {
        // The type combines a duration with the flag that makes a zero count mean a hole.
        int type = MetricTypes.kIntegerDuration | MetricTypes.kTreatZeroCountAsHole;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // A slice with a zero count and zero values, round-tripped through Java serialization
        // rather than the compressed lists.
        out.writeObject(new IntegerTimeslicedValue(type, 0, 7500, null, 0, false, 0, 0, 0));
        out.close();
        IntegerTimeslicedValue read = (IntegerTimeslicedValue) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The absent state must survive readObject; if the slice came back as real zero data, this
        // assertion would fail.
        assertTrue(read.dataIsAbsent());
    }
}
