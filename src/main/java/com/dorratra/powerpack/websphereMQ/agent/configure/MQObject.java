package com.dorratra.powerpack.websphereMQ.agent.configure;

/**
 * One line of the change report: a property of a queue manager or queue, its old and new value and
 * whether it was changed.
 */
public class MQObject {
	private String MQObjName;
	private String MQObjType;
	private String MQPropName;
	private String PrevValue;
	private String CurrValue;
	private String ChangeStatus;

	public String getMQObjName() {
		return MQObjName;
	}

	public void setMQObjName(String objName) {
		MQObjName = objName;
	}

	public String getMQObjType() {
		return MQObjType;
	}

	public void setMQObjType(String objType) {
		MQObjType = objType;
	}

	public String getMQPropName() {
		return MQPropName;
	}

	public void setMQPropName(String propName) {
		MQPropName = propName;
	}

	public String getPrevValue() {
		return PrevValue;
	}

	public void setPrevValue(String prevValue) {
		// "Failed" here means the inquiry failed, and needsChange then leaves the property
		// unchanged.
		PrevValue = prevValue;
	}

	public String getCurrValue() {
		return CurrValue;
	}

	public void setCurrValue(String currValue) {
		CurrValue = currValue;
	}

	public String getChangeStatus() {
		return ChangeStatus;
	}

	public void setChangeStatus(String changeStatus) {
		ChangeStatus = changeStatus;
	}
}
