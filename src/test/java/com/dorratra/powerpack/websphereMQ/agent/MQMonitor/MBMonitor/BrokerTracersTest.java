/*
 * Runs the message broker tracers against an in-memory topology and checks the metrics they
 * record. The class setup writes a properties file to a temporary folder, points the "Properties"
 * system property at it, and starts recording into that folder. It registers a configuration
 * manager under the connection values the file names, then starts the broker and execution group
 * tracers and stops them once three runstate metrics are in. All recorded metrics go into one
 * shared sorted map that is read by name suffix. The statistics tests feed hand-built publications
 * to a listener, and the last test runs its own tracer over a second topology with hyphenated
 * names.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor;

import static org.junit.Assert.assertEquals;

import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.RecordedMetrics;
import com.ibm.broker.config.proxy.BrokerProxy;
import com.ibm.broker.config.proxy.ConfigManagerProxy;
import com.ibm.broker.config.proxy.ExecutionGroupProxy;
import com.ibm.broker.config.proxy.MQConfigManagerConnectionParameters;
import com.ibm.broker.config.proxy.MessageFlowProxy;
import com.ibm.broker.config.proxy.TopologyProxy;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.jms.BytesMessage;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The broker monitor, started as its main class starts it, walks an in-memory broker topology
 * (configuration manager CM1, broker B1, execution group EG1, message flow F1) and reads a
 * statistics publication of the flow.
 */
public class BrokerTracersTest {

    /**
     * The folder lives for the whole class, because the setup writes the properties file and
     * starts recording into it once for all tests.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ConfigManagerProxy cm;
    private static BrokerTracer brokerTracer;
    private static ExecutionGroupTracer groupTracer;
    /**
     * Names stay sorted, so value(suffix) returns the first name in sorted order that ends with
     * the suffix.
     */
    private static final Map<String, String> recorded = new TreeMap<String, String>();

    @BeforeClass
    public static void startMonitor() throws Exception {
        File dir = tmp.getRoot();
        // The file names localhost, port 1 and queue manager CMQM, the same values cm is
        // registered under below, and asks for full flow statistics on B1.
        Files.write(new File(dir, "MBMonitor.properties").toPath(), ("# Properties File Version 9.1\n"
                + "configuration.manager.host=localhost\nconfiguration.manager.port=1\nconfiguration.manager.queue.manager=CMQM\n"
                + "statistics.broker.list=all\nB1.messageflow.statistics=full\nstatic.delaytime=15\n").getBytes("UTF-8"));
        // The path is given with a trailing separator.
        System.setProperty("Properties", dir.getPath() + File.separator);
        RecordedMetrics.start(dir);
        BrokerProperties.setBrokerproperties(null);

        // B1 runs with uuid b1-id, EG1 runs with architecture 64, and F1 is stopped with two
        // additional instances; the assertions in the first test rest on these values.
        TopologyProxy topology = new TopologyProxy("topology", null);
        topology.add(new BrokerProxy("B1", "BQM", properties("object.runstate", "running", "uuid", "b1-id"))
                .add(new ExecutionGroupProxy("EG1", properties("object.runstate", "running", "eg.arch", "64"))
                        .add(new MessageFlowProxy("F1", properties("object.runstate", "stopped",
                                "messageflow.additionalinstances", "2")))));
        cm = new ConfigManagerProxy("CM1", null, topology);
        // Registering under these parameters lets the lookup built from the properties file below
        // find this manager.
        ConfigManagerProxy.register(new MQConfigManagerConnectionParameters("localhost", 1, "CMQM"), cm);

        BrokerProperties props = BrokerProperties.getInstance(false, false);
        assertEquals(cm, ConfigManagerProxy.getInstance(new MQConfigManagerConnectionParameters(props.getCmpHost(),
                props.getCmpPort(), props.getCmpQueueManager())));
        brokerTracer = new BrokerTracer(cm, "BrokerTracer");
        brokerTracer.populateBrokerList();
        props.initRest();
        BrokerList.getInstance().setInitDone();
        brokerTracer.start();
        groupTracer = new ExecutionGroupTracer(cm, "ExecutionGroupTracer");
        groupTracer.start();
        // Waits up to ten seconds until the runstates of broker, group and flow are recorded,
        // three names with this suffix, then stops both tracers so the topology assertions read a
        // settled map.
        waitFor(":Component Runstate Value", 3);
        brokerTracer.setInterupt();
        groupTracer.setInterupt();
    }

    /**
     * Arguments come as name, value pairs; with an odd count, pairs[i + 1] is out of range for the
     * last name.
     */
    private static Map properties(String... pairs) {
        Map result = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            result.put(pairs[i], pairs[i + 1]);
        }
        return result;
    }

    /** Collects what is recorded until count metrics end with the suffix, for up to 10 seconds. */
    private static void waitFor(String suffix, int count) throws Exception {
        // 100 tries 100 ms apart make the ten seconds; each try adds whatever RecordedMetrics.take
        // returns to recorded, so earlier metrics stay in the map.
        for (int i = 0; i < 100 && matching(suffix) < count; i++) {
            Thread.sleep(100);
            recorded.putAll(RecordedMetrics.take());
        }
    }

    private static int matching(String suffix) {
        int n = 0;
        for (String name : recorded.keySet()) {
            if (name.endsWith(suffix)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Suffixes here start with '|', so "|CM1|B1:..." cannot match the longer names of the group or
     * flow under B1.
     */
    private static String value(String suffix) {
        for (Map.Entry<String, String> e : recorded.entrySet()) {
            if (e.getKey().endsWith(suffix)) {
                return e.getValue();
            }
        }
        return null;
    }

    @Test
    public void tracersReportBrokerGroupAndFlowOfTheTopology() {
        // The expected values show running reported as 0, stopped as 1, architecture 64 as
        // "64-bit", and F1's two additional instances as two broker threads.
        assertEquals("0", value("|CM1|B1:Component Runstate Value"));
        assertEquals("b1-id", value("|CM1|B1:UUID"));
        assertEquals("0", value("|CM1|B1|Execution Groups|EG1:Component Runstate Value"));
        assertEquals("64-bit", value("|CM1|B1|Execution Groups|EG1:Architecture"));
        assertEquals("1", value("|CM1|B1|Execution Groups|EG1|Message Flows|F1:Component Runstate Value"));
        assertEquals("2", value("|CM1|B1|Execution Groups|EG1|Message Flows|F1:Total Broker Threads For Message Flow"));
    }

    @Test
    public void flowStatisticsPublicationIsReported() throws Exception {
        MBTreeMsgflowStatistics statistics = new MBTreeMsgflowStatistics(cm, "MBTreeMsgflowStatistics");
        statistics.setExecGrpTracer(groupTracer);
        // The listener gets the publication directly, with no JMS connection. With 10 input
        // messages totalling 5000 bytes, the expected average size is 5000 / 10 = 500 and the
        // count total is 10.
        statistics.new MFSMsgListener().onMessage(publication("2"));

        Map<String, String> m = RecordedMetrics.take();
        String flow = "|CM1|B1|Execution Groups|EG1|Message Flows|F1";
        recorded.putAll(m);
        assertEquals("true", value(flow + ":Statistics Reported"));
        assertEquals("10", value(flow + "|Message Statistics:Message Count Total"));
        assertEquals("500", value(flow + "|Message Statistics:Message Size Average"));
        assertEquals("10", value(flow + "|Message Flow Invocations:Message Flow Invocations Total"));
    }

    /** A publication whose reporting fails does not make the listener drop the next one. */
    @Test
    public void publicationAfterAFailedOneIsReported() throws Exception {
        MBTreeMsgflowStatistics statistics = new MBTreeMsgflowStatistics(cm, "MBTreeMsgflowStatistics");
        statistics.setExecGrpTracer(groupTracer);
        MBTreeMsgflowStatistics.MFSMsgListener listener = statistics.new MFSMsgListener();
        // A backout count of "x" is not numeric, which makes this publication's reporting fail;
        // whatever it still recorded is taken and discarded before the next one.
        listener.onMessage(publication("x"));
        RecordedMetrics.take();

        listener.onMessage(publication("2"));

        // Full metric names begin with "WebSphere Message Broker|", which the suffix lookups
        // elsewhere leave off.
        assertEquals("10", RecordedMetrics.take().get("WebSphere Message Broker|CM1|B1|Execution Groups|EG1|Message Flows|F1"
                + "|Message Statistics:Message Count Total"));
    }

    /**
     * A flow of a broker and group whose names hold '-' is reported under those names when its
     * statistics stay away for three passes, after which the tracer ends.
     */
    @Test
    public void flowWithoutStatisticsIsReportedUnderNamesWithHyphens() throws Exception {
        TopologyProxy topology = new TopologyProxy("topology", null);
        topology.add(new BrokerProxy("B-2", "BQM2", properties("object.runstate", "running"))
                .add(new ExecutionGroupProxy("EG-2", properties("object.runstate", "running"))
                        .add(new MessageFlowProxy("Order-Flow", properties("object.runstate", "running")))));
        // The tracer gets its own unregistered configuration manager CM2 and is read through
        // RecordedMetrics.take, not the shared map.
        ExecutionGroupTracer tracer = new ExecutionGroupTracer(new ConfigManagerProxy("CM2", null, topology), "HyphenTracer");
        Field delay = ExecutionGroupTracer.class.getDeclaredField("delaytime");
        delay.setAccessible(true);
        // delaytime is set to 0 through reflection before start; join then waits up to ten seconds
        // for the tracer to end by itself.
        delay.setLong(tracer, 0L);
        tracer.start();
        tracer.join(10000);

        // The expected name keeps every hyphen of B-2, EG-2 and Order-Flow.
        assertEquals("false", RecordedMetrics.take().get("WebSphere Message Broker|CM2|B-2|Execution Groups|EG-2|Message Flows"
                + "|Order-Flow:Statistics Reported"));
    }

    /** The publication as the listener gets it: a bytes message, of which only the body is read. */
    private static BytesMessage publication(String backouts) throws Exception {
        // A snapshot record for flow F1 of B1 and EG1 with 10 input messages totalling 5000 bytes
        // and 8 commits; only the backout count varies between tests.
        final byte[] body = ("<WMQIStatisticsAccounting RecordType=\"SnapShot\"><MessageFlow BrokerLabel=\"B1\" "
                + "ExecutionGroupName=\"EG1\" ExecutionGroupUUID=\"eg1-id\" MessageFlowName=\"F1\" TotalInputMessages=\"10\" "
                + "TotalSizeOfInputMessages=\"5000\" TotalNumberOfCommits=\"8\" TotalNumberOfBackouts=\"" + backouts + "\"/>"
                + "<Threads Number=\"1\"/><Nodes Number=\"1\"><NodeStatistics Label=\"In\" Type=\"MQInputNode\" "
                + "CountOfInvocations=\"10\"><TerminalStatistics Label=\"out\" Type=\"Output\"/></NodeStatistics></Nodes>"
                + "</WMQIStatisticsAccounting>").getBytes();
        // A dynamic proxy, so no JMS provider is needed. getBodyLength returns the body length,
        // and any other call is treated as a body read: the body is copied into the first
        // argument, which must be a byte array at least that long, and its length is returned.
        return (BytesMessage) Proxy.newProxyInstance(BrokerTracersTest.class.getClassLoader(),
                new Class[] { BytesMessage.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getBodyLength")) {
                            return Long.valueOf(body.length);
                        }
                        System.arraycopy(body, 0, (byte[]) args[0], 0, body.length);
                        return Integer.valueOf(body.length);
                    }
                });
    }
}
