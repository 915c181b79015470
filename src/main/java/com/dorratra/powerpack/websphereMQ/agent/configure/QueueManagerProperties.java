package com.dorratra.powerpack.websphereMQ.agent.configure;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class sets and gets the values of a queue manager. 
 * 
 *
 */
public class QueueManagerProperties {
	
	private String QMName,hostName,channelName;
	
	/**
	 * Defaults to 819 if setCcsid is never called.
	 */
	private int port,ccsid=819;
	
	private String cipherSpec,sslEnable="disable",qmPlatform="AbnormalQM";
	
	private boolean handShakeQM=false;
	
	private String connectionStatus="Not Tried";
	/**
	 * This HashMap contains the queue attributes and their status(whether it was changed or not).
	 */
	private HashMap QueueAttrStatus = new HashMap();
	/**
	 * This HashMap contains the queue manager attributes and their status(whether it was changed or not).
	 */
	private HashMap QMAttrStatus = new HashMap();
	/** 
	 * This HashMap contains the key of a property and its record in the form of MQObject.
	 */
	private HashMap QMObjectsRecord = new HashMap();
	/**
	 * This ArrayList keeps the record of all the queues whose parameter would be changed 
	 */
	private ArrayList QueuesToChange = new ArrayList();
	
	public QueueManagerProperties(){
		// Every queue manager starts with the activity queue in its change list, before any
		// dead-letter queue is added.
		QueuesToChange.add("SYSTEM.ADMIN.ACTIVITY.QUEUE");
	}
	
	public void setDLQueue(String deadLetterQueue){
		// Duplicates are not checked, so calling this twice lists the queue twice.
		QueuesToChange.add(deadLetterQueue);
	}
	
	public ArrayList getQMCPTQueues(){
		// The live list is returned; changes by callers alter this object's state.
		return QueuesToChange;
	}
	/**
	 * 
	 * This returns the HashMap containing all properties name whose value has to be changed and its record in the form of MQObject
	 * @return HashMap containing all properties name whose value has to be changed and its record in the form of MQObject
	 */
	public HashMap getQMObjectsRecord() {
		return QMObjectsRecord;
	}
	
	
	/**
	 * This method sets the QMObjectsRecord
	 * @param ObjName name of the MQ object
	 * @param ObjType type of MQ object (Queue Manager or Queue)
	 * @param PropName Property name of the MQ object. E.g. Activity recording
	 * @param PreVal   The previous value of the property   
	 * @param CurrVal  The current value of the property
	 * @param changeStatus  tells whether the old value of a property has been changed to new one or not
	 */
	public void setQMRecord(String ObjName, String ObjType, String PropName, String PreVal, String CurrVal,String changeStatus) {
		MQObject mqObject = null;
		
		/* As key of a record is concatenation of Object name and Property name. 
		*  E.g. SYSTEM.ADMIN.CONFIG.QUEUEActivity recording */
		String key = ObjName.concat(PropName); 
		
		if(QMObjectsRecord.containsKey(key))
		{
			// An existing record keeps its first previous value, so an inquiry must run before the
			// change for the old value to be shown.
			mqObject=(MQObject)QMObjectsRecord.get(key);
			mqObject.setCurrValue(CurrVal);
			mqObject.setChangeStatus(changeStatus);
			QMObjectsRecord.put(key, mqObject);
		}
		else{
		
			mqObject = new MQObject();
			
			mqObject.setMQObjName(ObjName);
			
			mqObject.setMQObjType(ObjType);
			
			mqObject.setMQPropName(PropName);
			
			mqObject.setPrevValue(PreVal);
			
			mqObject.setCurrValue(CurrVal);
			
			// New records always start as "Not Changed"; the changeStatus argument is used only
			// when a record is updated.
			mqObject.setChangeStatus("Not Changed");
			
			QMObjectsRecord.put(key, mqObject);
		}
	}
	
	/**
	 * @return the QMName
	 */
	public String getQMName() {
		return QMName;
	}
	/**
	 * @return Name of the host on which queue manager is hosted
	 */
	public String getHostName() {
		return hostName;
	}
	/**
	 * @return The channel name used to connect to the queue manager
	 */
	public String getChannelName() {
		return channelName;
	}
	/**
	 * @return  The port number of the queue manager listener on which it listens to incoming connection requests
	 */
	public int getPort() {
		return port;
	}
	/**
	 * @param name Queue manager Name
	 */
	public void setQMName(String name) {
		
		QMName = name;
	}
	/**
	 * @param hostName Name of the host on which queue manager is hosted
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	/**
	 * @param channelName The channel name used to connect to the queue manager
	 */
	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}
	/**
	 * @param port The port number of the queue manager listener on which it listens to incoming connection requests
	 */
	public void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * 
	 * @return QueueAttrStatus
	 */
	public HashMap getQueueAttrStatus() {
		return QueueAttrStatus;
	}
	
	/**
	 * Sets the QueueAttrStatus
	 * as {Queue Attribute:true/false}
	 * @param key Queue Attribute
	 * @param value  true (if queue attribute has been changed) or false (if queue attribute has not been changed)
	 */
	public void setQueueAttrStatus(String key, boolean value) {
		
		// Stored as Boolean objects; a repeated key overwrites the earlier value.
		QueueAttrStatus.put(key, new Boolean(value));
	}
	
	/**
	 * 
	 * @return QMAttrStatus
	 */
	public HashMap getQMAttrStatus() {
		return QMAttrStatus;
	}
	
	/**
	 * Sets the QMAttrStatus
	 * as {Queue Manager Attribute:true/false}
	 * @param key Queue Manager Attribute
	 * @param value  true (if Queue Manager attribute has been changed) or false (if Queue Manager attribute has not been changed)
	 */
	public void setQMAttrStatus(String key, boolean value) {
		
		QMAttrStatus.put(key,new Boolean(value));
	}
	

	/**
	 * @return cipherSpec
	 */
	public String getCipherSpec() {
		return cipherSpec;
	}

	/**
	 * @param cipherSpec
	 */
	public void setCipherSpec(String cipherSpec) {
		this.cipherSpec = cipherSpec;
	}

	/**
	 * @return ssl enable 
	 */
	public String getSslEnable() {
		return sslEnable;
	}

	/**
	 * @param sslEnable enable or disable
	 */
	public void setSslEnable(String sslEnable) {
		this.sslEnable = sslEnable;
	}
	
	
	@Override
	public String toString()
	{
		// May return null if no name has been set.
		return QMName;
	}

	public String getQmPlatform() {
		return qmPlatform;
	}

	public void setQmPlatform(String qmPlatform) {
		this.qmPlatform = qmPlatform;
	}

	public int getCcsid() {
		return ccsid;
	}

	public void setCcsid(int ccsid) {
		this.ccsid = ccsid;
	}

	public boolean isHandShakeQM() {
		return handShakeQM;
	}

	public void setHandShakeQM(boolean handShakeQM) {
		this.handShakeQM = handShakeQM;
	}

	public String getConnectionStatus() {
		return connectionStatus;
	}

	public void setConnectionStatus(String connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

}
