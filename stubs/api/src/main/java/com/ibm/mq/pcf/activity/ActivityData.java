/*
 * Stand-in for the activity report add-on of the MQ PCF classes (com.ibm.mq.pcf.activity), which
 * no registry serves: only the members the queue manager monitor calls, read from the client's
 * MQCFGR.
 */
package com.ibm.mq.pcf.activity;

import com.ibm.mq.MQException;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.CMQCFC;
import com.ibm.mq.pcf.MQCFGR;
import com.ibm.mq.pcf.PCFParameter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The activity group of an activity report: the queue manager that recorded it and its operation
 * groups.
 */
public class ActivityData {

	private final OperationData[] operations;

	public ActivityData(MQCFGR activity) throws MQException {
		if (activity.getParameter() != CMQCFC.MQGACF_ACTIVITY) {
			throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_UNEXPECTED_ERROR, this);
		}
		Object qmName = activity.getParameterValue(CMQC.MQCA_Q_MGR_NAME);
		List found = new ArrayList();
		for (Enumeration e = activity.getParameters(); e.hasMoreElements();) {
			PCFParameter parameter = (PCFParameter) e.nextElement();
			if (parameter instanceof MQCFGR && parameter.getParameter() == CMQCFC.MQGACF_OPERATION) {
				found.add(new OperationData((MQCFGR) parameter, qmName == null ? "" : (String) qmName));
			}
		}
		operations = (OperationData[]) found.toArray(new OperationData[found.size()]);
	}

	public OperationData[] getOperationData() {
		return operations;
	}
}
