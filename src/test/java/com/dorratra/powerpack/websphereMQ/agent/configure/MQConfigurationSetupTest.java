package com.dorratra.powerpack.websphereMQ.agent.configure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.mq.constants.CMQC;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;

import com.dorratra.stubs.mq.StandInPCFAgent;

/**
 * The setup prepares a stand-in queue manager without prompting.
 */
public class MQConfigurationSetupTest {

    @Test
    public void createsActivityQueueAndSetsRecordingAndQueueAttributes() throws Exception {
        StandInPCFAgent qm = new StandInPCFAgent("QM1", CMQC.MQPL_UNIX);
        // Recording starts disabled so configure has a change to make, and its record must keep
        // "Disabled" as the previous value.
        qm.queueManager().put(CMQC.MQIA_ACTIVITY_RECORDING, CMQC.MQRECORDING_DISABLED);
        qm.queueManager().put(CMQC.MQCA_DEAD_LETTER_Q_NAME, "DLQ");
        Map dlq = qm.queue("DLQ", CMQC.MQQT_LOCAL);
        dlq.put(CMQC.MQIA_MAX_Q_DEPTH, 5000);
        dlq.put(CMQC.MQIA_SHAREABILITY, CMQC.MQQA_NOT_SHAREABLE);
        dlq.put(CMQC.MQIA_INHIBIT_GET, CMQC.MQQA_GET_INHIBITED);
        // Put is already allowed, so its record below must say "Not Changed" rather than
        // "Successful".
        dlq.put(CMQC.MQIA_INHIBIT_PUT, CMQC.MQQA_PUT_ALLOWED);
        dlq.put(CMQC.MQIA_DEF_INPUT_OPEN_OPTION, CMQC.MQOO_INPUT_EXCLUSIVE);
        QueueManagerProperties props = new QueueManagerProperties();
        props.setQMName("QM1");
        props.setHostName("localhost");
        // A static flag, so it stays false for any later test in the same JVM.
        ParseArguments.isInteractive = false;
        MQConfigurationSetup.preparePCFContexts();

        MQConfigurationSetup.configure(props, qm);

        assertEquals(CMQC.MQRECORDING_Q, qm.queueManager().get(CMQC.MQIA_ACTIVITY_RECORDING));
        Map activity = qm.queue("SYSTEM.ADMIN.ACTIVITY.QUEUE");
        assertNotNull(activity);
        // The activity queue that configure creates and the existing dead-letter queue both end
        // with the same maximum depth of 999999999; the DLQ started at 5000.
        assertEquals(999999999, activity.get(CMQC.MQIA_MAX_Q_DEPTH));
        assertEquals(999999999, dlq.get(CMQC.MQIA_MAX_Q_DEPTH));
        assertEquals(CMQC.MQQA_SHAREABLE, dlq.get(CMQC.MQIA_SHAREABILITY));
        assertEquals(CMQC.MQQA_GET_ALLOWED, dlq.get(CMQC.MQIA_INHIBIT_GET));
        assertEquals(CMQC.MQOO_INPUT_SHARED, dlq.get(CMQC.MQIA_DEF_INPUT_OPEN_OPTION));
        // Records are keyed by the object name followed directly by the attribute label: "QM1" +
        // "Activity recording" gives "QM1Activity recording".
        MQObject recording = (MQObject) props.getQMObjectsRecord().get("QM1Activity recording");
        assertEquals("Disabled", recording.getPrevValue());
        assertEquals("Successful", recording.getChangeStatus());
        MQObject put = (MQObject) props.getQMObjectsRecord().get("DLQPut Message");
        assertEquals("Not Changed", put.getChangeStatus());
        ArrayList all = new ArrayList();
        all.add(props);
        assertTrue(ReportStatus.ifAnyChangeFailed(all));
    }
}
