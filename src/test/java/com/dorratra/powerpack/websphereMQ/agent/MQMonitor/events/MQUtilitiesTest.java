/*
 * Builds PCF event messages in memory, each a header followed by the queue manager name and one
 * object name, and decodes them with getEventsFromPCFMessages. Each event text starts with a digit
 * chosen by the reason, names the reason, object, queue manager and host, and ends with '*' and
 * the message's put time in milliseconds.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.events;

import static org.junit.Assert.assertEquals;

import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.CMQCFC;
import com.ibm.mq.pcf.MQCFH;
import com.ibm.mq.pcf.MQCFST;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * Event messages as a queue manager puts them on its event queues, decoded into event texts.
 */
public class MQUtilitiesTest {

    @Test
    public void decodesPerformanceAndChannelEvents() throws Exception {
        ArrayList messages = new ArrayList();
        messages.add(event(CMQCFC.MQCMD_PERFM_EVENT, CMQC.MQRC_Q_DEPTH_HIGH, CMQC.MQCA_BASE_Q_NAME, "APP.IN"));
        messages.add(event(CMQCFC.MQCMD_CHANNEL_EVENT, CMQC.MQRC_CHANNEL_STOPPED, CMQCFC.MQCACH_CHANNEL_NAME, "QM1.TO.QM2"));

        // Decoding needs neither constructor argument, so both are null.
        ArrayList events = new MQUtilities(null, null).getEventsFromPCFMessages(messages, "hostA");

        long putTime = ((MQMessage) messages.get(0)).putDateTime.getTime().getTime();
        // Reason Q_DEPTH_HIGH gets the prefix 2 and CHANNEL_STOPPED gets 3; the object is labelled
        // Queue or Channel by the kind of event.
        assertEquals("2Q_DEPTH_HIGH Event Alert. Queue: APP.IN, Queue Manager: QM1, Host: hostA. *" + putTime, events.get(0));
        assertEquals("3CHANNEL_STOPPED Event Alert. Channel: QM1.TO.QM2, Queue Manager: QM1, Host: hostA. *" + putTime,
                events.get(1));
    }

    @Test
    public void channelActivatedEventIsHealthy() throws Exception {
        ArrayList messages = new ArrayList();
        messages.add(event(CMQCFC.MQCMD_CHANNEL_EVENT, CMQC.MQRC_CHANNEL_ACTIVATED, CMQCFC.MQCACH_CHANNEL_NAME, "QM1.TO.QM2"));

        ArrayList events = new MQUtilities(null, null).getEventsFromPCFMessages(messages, "hostA");

        // An activated channel gets the prefix 1.
        assertEquals('1', events.get(0).toString().charAt(0));
    }

    /** An event whose reason code has no name does not lose the events after it. */
    @Test
    public void eventWithUnknownReasonKeepsTheBatch() throws Exception {
        ArrayList messages = new ArrayList();
        // 9999 is a reason code with no name; the batch still yields both events, and the second
        // keeps its prefix 3.
        messages.add(event(CMQCFC.MQCMD_PERFM_EVENT, 9999, CMQC.MQCA_BASE_Q_NAME, "APP.IN"));
        messages.add(event(CMQCFC.MQCMD_CHANNEL_EVENT, CMQC.MQRC_CHANNEL_STOPPED, CMQCFC.MQCACH_CHANNEL_NAME, "QM1.TO.QM2"));

        ArrayList events = new MQUtilities(null, null).getEventsFromPCFMessages(messages, "hostA");

        assertEquals(2, events.size());
        assertEquals('3', events.get(1).toString().charAt(0));
    }

    private static MQMessage event(int command, int reason, int nameId, String name) throws Exception {
        MQMessage message = new MQMessage();
        // A fixed put time makes the trailing milliseconds predictable; the month argument is
        // zero-based.
        message.putDateTime = new GregorianCalendar(2024, 0, 2, 10, 11, 12);
        MQCFH header = new MQCFH();
        header.type = CMQCFC.MQCFT_EVENT;
        header.command = command;
        header.msgSeqNumber = 1;
        // Sequence number 1 marked as last makes this a single-message event.
        header.control = CMQCFC.MQCFC_LAST;
        header.reason = reason;
        // Matches the two string parameters written below.
        header.parameterCount = 2;
        header.write(message);
        new MQCFST(CMQC.MQCA_Q_MGR_NAME, "QM1").write(message);
        new MQCFST(nameId, name).write(message);
        // Rewinds so reading starts at the header.
        message.seek(0);
        return message;
    }
}
