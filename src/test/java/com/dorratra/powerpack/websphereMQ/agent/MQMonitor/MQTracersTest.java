package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.dataType.MQContext;
import com.ibm.mq.MQException;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.CMQCFC;
import com.ibm.mq.constants.CMQXC;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.stubs.mq.StandInPCFAgent;

/**
 * The tracers of each context, fed by a stand-in queue manager QM1 with two queues and a channel,
 * record their metrics through the agent.
 */
public class MQTracersTest {

    /**
     * A class rule, not a per-test rule, because the BeforeClass method writes into this folder
     * and the agent keeps reading it for every test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Metric path prefix of the monitored queue manager; the resource paths below extend it.
     */
    private static final String QM = "Queue Managers|localhost|QM1";
    /**
     * Ends in a colon so that appending an attribute name, such as "Current Depth", gives the full
     * metric key.
     */
    private static final String APP = QM + "|Queues|APP.IN:";
    private static final String XMIT = QM + "|Queues|TO.QM2:";
    private static final String CHANNEL = QM + "|Channels|QM1.TO.QM2:";

    /**
     * Rebuilt in each test's setup, so rows listed by one test never reach another.
     */
    private StandInPCFAgent qm;
    private ConfigurationInstance instance;
    private MQClusterQMState state;
    private TracerDriverThread driver;

    @BeforeClass
    public static void startAgent() throws Exception {
        // The properties file names only QM1@localhost on port 1414; the ConfigurationInstance
        // built in setup uses that same key.
        File dir = tmp.getRoot();
        Files.write(new File(dir, "MQMonitor.properties").toPath(),
                "# Properties File Version 9.1\nmq.monitor.list=QM1@localhost\nQM1@localhost.port=1414\n".getBytes("UTF-8"));
        // The trailing separator is kept because the value is used as a folder prefix.
        System.setProperty("Properties", dir.getPath() + File.separator);
        RecordedMetrics.start(dir);
    }

    @Before
    public void model() throws Exception {
        // UNIX is the platform reported as "UNIX" with value "3" in the queue manager test, and it
        // is the reason the z/OS-only tracers are dropped in the last test.
        qm = new StandInPCFAgent("QM1", CMQC.MQPL_UNIX);
        qm.queueManager().put(CMQC.MQCA_Q_MGR_DESC, "first");
        qm.queueManager().put(CMQC.MQCA_DEAD_LETTER_Q_NAME, "SYSTEM.DEAD.LETTER.QUEUE");
        Map app = qm.queue("APP.IN", CMQC.MQQT_LOCAL);
        app.put(CMQC.MQIA_USAGE, CMQC.MQUS_NORMAL);
        app.put(CMQC.MQIA_DEFINITION_TYPE, CMQC.MQQDT_PREDEFINED);
        // Depth 37 of maximum 200 is 18.5 percent, which the queue test expects as "Percent Full"
        // of "19".
        app.put(CMQC.MQIA_CURRENT_Q_DEPTH, 37);
        app.put(CMQC.MQIA_MAX_Q_DEPTH, 200);
        app.put(CMQC.MQIA_OPEN_INPUT_COUNT, 2);
        app.put(CMQCFC.MQIACF_OLDEST_MSG_AGE, 12);
        app.put(CMQC.MQIA_HIGH_Q_DEPTH, 40);
        app.put(CMQC.MQIA_MSG_ENQ_COUNT, 5);
        app.put(CMQC.MQIA_MSG_DEQ_COUNT, 8);
        // TO.QM2 is given transmission usage, so its depth is also expected under the Transmission
        // Queues path.
        Map xmit = qm.queue("TO.QM2", CMQC.MQQT_LOCAL);
        xmit.put(CMQC.MQIA_USAGE, CMQC.MQUS_TRANSMISSION);
        xmit.put(CMQC.MQIA_DEFINITION_TYPE, CMQC.MQQDT_PREDEFINED);
        xmit.put(CMQC.MQIA_CURRENT_Q_DEPTH, 3);
        xmit.put(CMQC.MQIA_MAX_Q_DEPTH, 5000);
        Map channel = qm.channel("QM1.TO.QM2", CMQXC.MQCHT_SENDER);
        channel.put(CMQCFC.MQCACH_CONNECTION_NAME, "host2(1414)");
        channel.put(CMQCFC.MQCACH_XMIT_Q_NAME, "TO.QM2");
        // One status row for the sender channel, so the channel test expects one instance; the
        // last-message test adds two more rows for the same channel.
        Map status = qm.listed(CMQCFC.MQCMD_INQUIRE_CHANNEL_STATUS);
        status.put(CMQCFC.MQCACH_CHANNEL_NAME, "QM1.TO.QM2");
        status.put(CMQCFC.MQIACH_CHANNEL_TYPE, CMQXC.MQCHT_SENDER);
        status.put(CMQC.MQCA_REMOTE_Q_MGR_NAME, "QM2");
        status.put(CMQCFC.MQIACH_CHANNEL_STATUS, CMQCFC.MQCHS_RUNNING);
        status.put(CMQCFC.MQIACH_MSGS, 10);
        status.put(CMQCFC.MQIACH_BYTES_SENT, 2048);
        status.put(CMQCFC.MQIACH_BUFFERS_RECEIVED, 6);
        instance = new ConfigurationInstance("QM1@localhost");
        state = new MQClusterQMState(MQProperties.instance(), instance, false);
        driver = new TracerDriverThread(MQProperties.instance(), instance, state);
    }

    /**
     * Builds and runs one tracer for each context, in the given order, and returns the metric
     * names mapped to the values recorded during the call.
     */
    private Map<String, String> run(MQContext... contexts) throws Exception {
        // Discards anything recorded earlier, including by setup or a previous test, so the
        // returned map holds only this run's metrics.
        RecordedMetrics.take();
        // One pair of sets is shared by every queue tracer of this run, so a later queue context
        // can see what an earlier one gathered; the order of contexts passed in therefore matters.
        HashSet nonDynamic = new HashSet();
        HashSet transmission = new HashSet();
        for (MQContext context : contexts) {
            int id = context.getContextIdentifier();
            // The context identifier picks the tracer: 10 and 11 give a channel tracer, 7 and
            // above a queue tracer, and anything lower a queue manager tracer.
            MQBaseTracer tracer = id == 10 || id == 11 ? new MQChannelTracer(MQProperties.instance(), null, instance, 3, context, state)
                    : id >= 7 ? new MQQueueTracer(MQProperties.instance(), null, instance, 3, context, state, nonDynamic, transmission)
                    : new MQQueueManagerTracer(MQProperties.instance(), null, instance, 3, context, state);
            // The tracer is registered with the driver before it inquires.
            driver.addTracer(tracer);
            tracer.inquiryAndReport(qm);
        }
        return RecordedMetrics.take();
    }

    @Test
    public void queueManagerContextsReportAttributesStatusClustersAndNamelists() throws Exception {
        Map status = qm.listed(CMQCFC.MQCMD_INQUIRE_Q_MGR_STATUS);
        status.put(CMQC.MQCA_Q_MGR_NAME, "QM1");
        status.put(CMQCFC.MQIACF_Q_MGR_STATUS, CMQCFC.MQQMSTA_RUNNING);
        status.put(CMQCFC.MQIACF_CMD_SERVER_STATUS, CMQC.MQSVC_STATUS_RUNNING);
        status.put(CMQCFC.MQIACF_CONNECTION_COUNT, 7);
        Map cluster = qm.listed(CMQCFC.MQCMD_INQUIRE_CLUSTER_Q_MGR);
        cluster.put(CMQC.MQCA_CLUSTER_Q_MGR_NAME, "QM1");
        cluster.put(CMQC.MQCA_CLUSTER_NAME, "CL1");
        cluster.put(CMQCFC.MQIACF_Q_MGR_TYPE, CMQCFC.MQQMT_REPOSITORY);
        cluster.put(CMQCFC.MQIACF_SUSPEND, CMQCFC.MQSUS_NO);
        Map namelist = qm.listed(CMQCFC.MQCMD_INQUIRE_NAMELIST);
        namelist.put(CMQC.MQCA_NAMELIST_NAME, "CLUSTERS");
        namelist.put(CMQC.MQCA_NAMES, new String[] { "CL1", "CL2" });

        // All four queue manager contexts run in one call, so their metrics land in one map,
        // including the agent's connection status.
        Map<String, String> m = run(MQConstants.MQNameListContext, MQConstants.MQClusterQueueManagerContext,
                MQConstants.MQQueueManagerContext, MQConstants.MQQueueManagerStatusContext);

        // The namelist's names are joined with a comma and a space.
        assertEquals("CL1, CL2", m.get(QM + "|Namelists|CLUSTERS:Names"));
        assertEquals("Full Repository", m.get("Queue Manager Clusters|CL1|Full Repositories|localhost|QM1:Repository Type"));
        assertEquals("UNIX", m.get(QM + ":Platform"));
        assertEquals("3", m.get(QM + ":Platform Value"));
        assertEquals("first", m.get(QM + ":Description"));
        assertEquals("Running", m.get(QM + "|Last Check:Queue Manager Status"));
        assertEquals("Running", m.get(QM + "|Status:Command Server Status"));
        assertEquals("7", m.get(QM + "|Status:Connection Count"));
        assertEquals("Running", m.get("Queue Manager Clusters|CL1|Full Repositories|localhost|QM1:Queue Manager Status"));
        // A successful run reports the connection as "Yes" with value "0"; the failed-inquiry test
        // expects "No" and "1".
        assertEquals("Yes", m.get(QM + "|Last Check:Agent-MQ Connection Status"));
        assertEquals("0", m.get(QM + "|Last Check:Agent-MQ Connection Status Value"));
    }

    @Test
    public void queueContextsReportDepthsStatusAndStatisticsEachUnderItsQueue() throws Exception {
        Map<String, String> m = run(MQConstants.MQQueuePredefinedContext, MQConstants.MQQueueNotLocalContext,
                MQConstants.MQQueueCQDContext, MQConstants.MQQueueStatusContext, MQConstants.MQQueueStatisticsContext);

        assertEquals("37", m.get(APP + "Current Depth"));
        assertEquals("200", m.get(APP + "Maximum Depth"));
        // The 18.5 percent from depth 37 of 200 is reported as 19.
        assertEquals("19", m.get(APP + "Percent Full"));
        assertEquals("Local", m.get(APP + "Queue Type"));
        assertEquals("Transmission", m.get(XMIT + "Usage"));
        assertEquals("3", m.get(QM + "|Transmission Queues|TO.QM2:Current Depth"));
        assertEquals("2", m.get(APP + "Open Input Count"));
        assertEquals("12", m.get(APP + "Oldest Message Age (sec)"));
        // Only APP.IN is given an oldest message age, so none is expected for TO.QM2.
        assertNull(m.get(XMIT + "Oldest Message Age (sec)"));
        assertEquals("5", m.get(APP + "Enqueue Count"));
        assertEquals("8", m.get(APP + "Dequeue Count"));
        assertEquals("3", m.get(APP + "Rate of Queuing"));
        assertEquals("40", m.get(APP + "High Queue Depth"));
        // Only checked as present, since a time since reset depends on when the test runs.
        assertNotNull(m.get(XMIT + "Time Since Reset (sec)"));
    }

    @Test
    public void systemQueuesAreLeftOutButTheDeadLetterQueue() throws Exception {
        // Both queues are defined with depth 4. Only the dead letter queue, which setup names as
        // the queue manager's dead letter queue, is expected in the output.
        for (String name : new String[] { "SYSTEM.DEFAULT.LOCAL.QUEUE", "SYSTEM.DEAD.LETTER.QUEUE" }) {
            Map queue = qm.queue(name, CMQC.MQQT_LOCAL);
            queue.put(CMQC.MQIA_USAGE, CMQC.MQUS_NORMAL);
            queue.put(CMQC.MQIA_DEFINITION_TYPE, CMQC.MQQDT_PREDEFINED);
            queue.put(CMQC.MQIA_CURRENT_Q_DEPTH, 4);
        }

        // The queue manager context comes first so that the dead letter queue's name is known
        // before the queue contexts run.
        Map<String, String> m = run(MQConstants.MQQueueManagerContext, MQConstants.MQQueuePredefinedContext,
                MQConstants.MQQueueStatusContext);

        // The dead letter queue is expected under both its own Dead Letter Queue path and the
        // ordinary Queues path.
        assertEquals("4", m.get(QM + "|Dead Letter Queue|SYSTEM.DEAD.LETTER.QUEUE:Current Depth"));
        assertEquals("4", m.get(QM + "|Queues|SYSTEM.DEAD.LETTER.QUEUE:Current Depth"));
        assertFalse(m.containsKey(QM + "|Queues|SYSTEM.DEFAULT.LOCAL.QUEUE:Current Depth"));
    }

    @Test
    public void channelContextsReportDefinitionAndStatus() throws Exception {
        Map<String, String> m = run(MQConstants.MQChannelContext, MQConstants.MQChannelStatusContext);

        assertEquals("Sender", m.get(CHANNEL + "Channel Type"));
        assertEquals("host2(1414)", m.get(CHANNEL + "Connection Name"));
        assertEquals("TO.QM2", m.get(CHANNEL + "Transmission Queue Name"));
        assertEquals("Running", m.get(CHANNEL + "Channel Status"));
        assertEquals("10", m.get(CHANNEL + "Messages"));
        assertEquals("2048", m.get(CHANNEL + "Bytes Sent"));
        assertEquals("QM2", m.get(CHANNEL + "Remote Queue Manager Name"));
        assertEquals("1", m.get(CHANNEL + "Channel Instances"));
    }

    /** The channel's last message is that of its latest instance: its date with its own time. */
    @Test
    public void channelLastMessageIsTheLatestInstancesDateWithItsTime() throws Exception {
        // The later row is listed first and the earlier row second, and the earlier row sets its
        // time before its date. A result that just took the last row, or mixed fields of both
        // rows, would fail.
        Map later = qm.listed(CMQCFC.MQCMD_INQUIRE_CHANNEL_STATUS);
        later.put(CMQCFC.MQCACH_CHANNEL_NAME, "QM1.TO.QM2");
        later.put(CMQCFC.MQCACH_LAST_MSG_DATE, "2024-03-02");
        later.put(CMQCFC.MQCACH_LAST_MSG_TIME, "01.00.00");
        Map earlier = qm.listed(CMQCFC.MQCMD_INQUIRE_CHANNEL_STATUS);
        earlier.put(CMQCFC.MQCACH_CHANNEL_NAME, "QM1.TO.QM2");
        earlier.put(CMQCFC.MQCACH_LAST_MSG_TIME, "23.00.00");
        earlier.put(CMQCFC.MQCACH_LAST_MSG_DATE, "2024-03-01");

        Map<String, String> m = run(MQConstants.MQChannelStatusContext);

        // The later date comes with its own time, 01.00.00, not the earlier row's larger 23.00.00.
        assertEquals("2024-03-02", m.get(CHANNEL + "Last Message Date"));
        assertEquals("01.00.00", m.get(CHANNEL + "Last Message Time"));
    }

    /** A moving-sum report passing no time of its own is placed at the time stored before it. */
    @Test
    public void reportWithoutTimeTakesTheStoredTime() throws Exception {
        // A volume aggregator over a 60000 ms window.
        MetricAggregator aggregator = new MetricAggregator("Dequeue Count (1min)", MetricAggregator.METRIC_TYPE_VOLUME, 1000, 60000, 4,
                true, false, false, false);
        aggregator.initializeTimeManually(1);
        // Fifteen reports of 50 at 5000 ms steps, from 5001 to 75001. The clock is moved before
        // each report, and no time is passed with the report itself.
        for (long now = 5001; now <= 75001; now += 5000) {
            aggregator.setCurrentMillis(now);
            aggregator.reportMetric(50, 5000, MetricAggregator.NO_CURRENT_TIME_MILLIS);
        }

        // 600 is twelve reports of 50, the number that fit a 60000 ms window at 5000 ms apart; the
        // first three of the fifteen have left the window.
        assertEquals(600, aggregator.getPeriodMovingMetric());
    }

    /** SSL enabled without a cipher spec gives no connection instead of one without SSL. */
    @Test
    public void sslWithoutCipherSpecDoesNotConnect() throws Exception {
        try {
            // SSL is enabled but the cipher spec is empty; the expected failure is the unsupported
            // cipher suite reason code, not a connection made without SSL.
            TracerDriverThread.instantiateMQQueueManager("localhost", 1, "SYSTEM.DEF.SVRCONN", -1, "", "enable");
            fail();
        } catch (MQException e) {
            assertEquals(CMQC.MQRC_UNSUPPORTED_CIPHER_SUITE, e.reasonCode);
        }
    }

    /** A failed response counts as a lost connection. */
    @Test
    public void failedInquiryReportsTheConnectionLost() throws Exception {
        // No rows are modelled for the cluster queue inquiry; the test expects this run to report
        // the connection as lost.
        Map<String, String> m = run(MQConstants.MQClusterQueueContext);

        assertEquals("No", m.get(QM + "|Last Check:Agent-MQ Connection Status"));
        assertEquals("1", m.get(QM + "|Last Check:Agent-MQ Connection Status Value"));
    }

    @Test
    public void zosOnlyContextsAreDroppedOnOtherPlatforms() throws Exception {
        MQBaseTracer log = new MQManagerLogTracer(MQProperties.instance(), null, instance, 3, MQConstants.MQManagerLogContext, state);
        MQBaseTracer usage = new MQManagerUsageTracer(MQProperties.instance(), null, instance, 3, MQConstants.MQManagerUsageContext, state);
        MQBaseTracer initiator = new MQManagerChannelInitiatorTracer(MQProperties.instance(), null, instance, 3,
                MQConstants.MQManagerChannelInitiatorContext, state);
        // The one tracer whose context is not z/OS-only; it must stay registered with the driver.
        MQBaseTracer status = new MQQueueManagerTracer(MQProperties.instance(), null, instance, 3, MQConstants.MQQueueManagerStatusContext, state);
        for (MQBaseTracer tracer : new MQBaseTracer[] { log, usage, initiator, status }) {
            driver.addTracer(tracer);
        }

        driver.removeInappropriateTracers();

        // A dropped tracer no longer refers to the driver.
        assertNull(log.tracerDriverThread);
        assertNull(usage.tracerDriverThread);
        assertNull(initiator.tracerDriverThread);
        assertEquals(driver, status.tracerDriverThread);
    }
}
