/*
 * Stand-in for the activity report add-on of the MQ PCF classes (com.ibm.mq.pcf.activity), which
 * no registry serves: only the members the queue manager monitor calls, read from the client's
 * MQCFGR.
 */
package com.ibm.mq.pcf.activity;

import com.ibm.mq.MQMD;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.CMQCFC;
import com.ibm.mq.pcf.MQCFGR;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * One operation of an activity: its type and time, the queues and channel involved and the message
 * descriptors recorded with it. Absent strings read as empty.
 */
public class OperationData {

	private final MQCFGR operation;
	private final String qmName;

	OperationData(MQCFGR operation, String activityQMgrName) {
		this.operation = operation;
		Object own = operation.getParameterValue(CMQC.MQCA_Q_MGR_NAME);
		this.qmName = own == null ? activityQMgrName : (String) own;
	}

	public int getOperationType() {
		return intValue(operation, CMQCFC.MQIACF_OPERATION_TYPE, 0);
	}

	/**
	 * The date ("yyyy-MM-dd") and time ("HH.mm.ss") of the operation, in GMT.
	 */
	public Calendar getOperationDateTime() throws ParseException {
		return parse(string(operation, CMQCFC.MQCACF_OPERATION_DATE) + string(operation, CMQCFC.MQCACF_OPERATION_TIME),
				"yyyy-MM-ddHH.mm.ss");
	}

	public MQMD getMQMD() throws ParseException {
		return toMQMD(operation.getParameterValue(CMQCFC.MQGACF_MQMD));
	}

	public MQMD getEmbeddedMQMD() throws ParseException {
		return toMQMD(operation.getParameterValue(CMQCFC.MQGACF_EMBEDDED_MQMD));
	}

	public String getQMgrName() {
		return qmName;
	}

	public String getQName() {
		return string(operation, CMQC.MQCA_Q_NAME);
	}

	public String getRemoteQMgrName() {
		return string(operation, CMQC.MQCA_REMOTE_Q_MGR_NAME);
	}

	public String getRemoteQName() {
		return string(operation, CMQC.MQCA_REMOTE_Q_NAME);
	}

	public String getResolvedQName() {
		return string(operation, CMQCFC.MQCACF_RESOLVED_Q_NAME);
	}

	public String getXmitQName() {
		return string(operation, CMQCFC.MQCACH_XMIT_Q_NAME);
	}

	public String getChannelName() {
		return string(operation, CMQCFC.MQCACH_CHANNEL_NAME);
	}

	public int getChannelType() {
		return intValue(operation, CMQCFC.MQIACH_CHANNEL_TYPE, 0);
	}

	/**
	 * A message descriptor group as MQMD; null when the operation has none.
	 */
	private static MQMD toMQMD(Object value) throws ParseException {
		if (!(value instanceof MQCFGR)) {
			return null;
		}
		MQCFGR group = (MQCFGR) value;
		MQMD mqmd = new MQMD();
		Object id = group.getParameterValue(CMQCFC.MQBACF_MSG_ID);
		if (id != null) {
			mqmd.messageId = (byte[]) id;
		}
		id = group.getParameterValue(CMQCFC.MQBACF_CORREL_ID);
		if (id != null) {
			mqmd.correlationId = (byte[]) id;
		}
		mqmd.userId = string(group, CMQCFC.MQCACF_USER_IDENTIFIER);
		mqmd.putApplicationName = string(group, CMQCFC.MQCACF_APPL_NAME);
		mqmd.format = string(group, CMQCFC.MQCACH_FORMAT_NAME);
		mqmd.persistence = intValue(group, CMQCFC.MQIACF_PERSISTENCE, CMQC.MQPER_PERSISTENCE_AS_Q_DEF);
		mqmd.expiry = intValue(group, CMQCFC.MQIACF_EXPIRY, CMQC.MQEI_UNLIMITED);
		mqmd.feedback = intValue(group, CMQCFC.MQIACF_FEEDBACK, CMQC.MQFB_NONE);
		String putDate = string(group, CMQCFC.MQCACF_PUT_DATE);
		if (putDate.length() > 0) {
			// The put time is HHmmss followed by hundredths of a second.
			String putTime = (string(group, CMQCFC.MQCACF_PUT_TIME) + "00000000").substring(0, 8);
			GregorianCalendar putDateTime = parse(putDate + putTime.substring(0, 6), "yyyyMMddHHmmss");
			putDateTime.add(Calendar.MILLISECOND, Integer.parseInt(putTime.substring(6)) * 10);
			mqmd.putDateTime = putDateTime;
		}
		return mqmd;
	}

	private static GregorianCalendar parse(String text, String pattern) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		calendar.setTime(format.parse(text.trim()));
		return calendar;
	}

	private static String string(MQCFGR group, int id) {
		Object value = group.getParameterValue(id);
		return value == null ? "" : value.toString();
	}

	private static int intValue(MQCFGR group, int id, int absent) {
		Object value = group.getParameterValue(id);
		return value instanceof Integer ? ((Integer) value).intValue() : absent;
	}
}
