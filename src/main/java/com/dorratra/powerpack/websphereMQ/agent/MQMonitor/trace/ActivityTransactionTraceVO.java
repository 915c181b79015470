package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace;

/**
 * This class stores the transaction information means the activity data contained in the activity report.
 * Following table describes the fields contained in it.
 *
 * Field         			Description																Data type
 * ----------------------------------------------------------------------------------------------------
 * qManagerName 		Name of the queue manager from which activity report was obtained  					string
 * sourceQManagerName	Name of source queue manager through which message was put 					string
 * targetQManagerName	Name of target queue manager in which the message was put 							string
 * qName 				Name of queue to/from which message was put/get 									string
 * queueType          	Local,Remote,Alias and Model 														string
 * xmitQName          	Name of xmit queue 																	string
 * resolvedQName 		Resolved queue name												 					string
 * sourceQName			Queue name through which message was put 											string
 * targetQName			Queue name in which message was put 												string
 * hostName             Host to which the configuration instance name was connected 						string
 * putTime        		Time taken to put the message 														long
 * stayTime 			Time for which the message stayed in queue 											long
 * messageID 			Message's message identifier as text 												string
 * messageIDObject		Byte array containing message's message identifier 									byte[]
 * correlationID 		Message's correlation identifier as text 											string
 * correlationIDObject 	Byte array containing message's correlation identifier 								byte[]
 * operationName 		MQPUT, MQGET etc  																	string
 * channelName        	Channel name for which the activity report was generated 							string
 * channelType        	Sender, Receiver, Client etc 			 											string
 * applicationName     	Name of the application which put the message 										string
 * userIdentifier     	Name of the user which put the message 												string
 * msgPersistence 		Persistence of message (Eg: PERSISTENT) 											string
 * msgExpiry      	 	Expiry of message in tenths of a second 											int
 * feedback        		Feedback value for that message 													int
 * deadLetterQName     	Name of dead letter Queue is queue manager is configured to use one 				string
 * isDummyMessage 		If the message has been generated for the purpose of inter-op testing 				boolean
 * isAllTCDataCollected If all the required Transaction Monitoring data is being collected or not 			boolean
 */

public class ActivityTransactionTraceVO implements Cloneable {

	/**
	 * Empty strings rather than null are the defaults, so toString and callers can concatenate any
	 * field before it is set.
	 */
	private String qManagerName = "";
	private String sourceQManagerName = "";
	private String targetQManagerName = "";
	private String qName = "";
	private String xmitQName = "";
	private String resolvedQName = "";
	private String sourceQName = "";
	private String targetQName = "";
	private String hostName = "";
	/**
	 * Time fields start at 0, which is indistinguishable from a measured zero duration.
	 */
	private long putTime = 0;
	private long stayTime = 0;
	private String messageID = "";
	private String correlationID = "";
	/**
	 * The raw identifier arrays stay null until set; unlike the string fields, callers must check
	 * for null.
	 */
	private byte[] messageIDObject = null;
	private byte[] correlationIDObject = null;
	private String operationName = "";
	private String queueType = "";
	private String channelName = "";
	private String channelType="";
	private String applicationName = "";
	private String userIdentifier = "";
	private String msgPersistence = "";
	/**
	 * -1 marks an expiry that was never set; getMsgExpiryInMillis then returns -100, not a valid
	 * duration.
	 */
	private int msgExpiry = -1;
	private int feedback = 0;
	private String deadLetterQName = "";
	private boolean isDummyMessage = false;	
	/**
	 * The fields from here on are not listed in the class table above but are still printed by
	 * toString.
	 */
	private int sleepCycles = 0;
	private int pollingAttempts = 0;
	/**
	 * -1 means no status was recorded; toString passes it to
	 * ActivityReportConstants.lookupMessageStatus as is.
	 */
	private int messageStatusCode = -1;
	/**
	 * Stays "UNKNOWN" until setMessageSource is called.
	 */
	private String messageSource = "UNKNOWN";
	private boolean isAllTCDataCollected = false;

	// ------------------------------Getters------------------------------

	public String getQManagerName() {
		return qManagerName;
	}

	public String getSourceQManagerName() {
		return sourceQManagerName;
	}

	public String getTargetQManagerName() {
		return targetQManagerName;
	}

	public String getQName() {
		return qName;
	}

	public String getXmitQName() {
		return xmitQName;
	}

	public String getResolvedQName() {
		return resolvedQName;
	}

	public String getSourceQName() {
		return sourceQName;
	}

	public String getTargetQName() {
		return targetQName;
	}

	public String getHostName() {
		return hostName;
	}

	public long getPutTime() {
		return putTime;
	}

	public long getStayTime() {
		return stayTime;
	}

	public String getMessageID() {
		return messageID;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller show up in this object.
	 */
	public byte[] getMessageIDObject() {
		return messageIDObject;
	}

	public String getCorrelationID() {
		return correlationID;
	}

	public byte[] getCorrelationIDObject() {
		return correlationIDObject;
	}

	public String getOperationName() {
		return operationName;
	}

	public String getQueueType() {
		return queueType;
	}

	public String getChannelName() {
		return channelName;
	}

	public String getChannelType() {
		return channelType;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getUserIdentifier() {
		return userIdentifier;
	}

	public String getMsgPersistence() {
		return msgPersistence;
	}

	/**
	 * Expiry is held in tenths of a second, so 25 becomes 2500 ms. Multiplying by 100L promotes to
	 * long before the product is formed, so large int values cannot overflow int.
	 */
	public long getMsgExpiryInMillis() {
		return (msgExpiry*100L);
	}

	public int getMsgExpiry() {
		return msgExpiry;
	}

	public int getFeedback() {
		return feedback;
	}

	public String getDeadLetterQName() {
		return deadLetterQName;
	}

	public boolean isDummyMessage() {
		return isDummyMessage;
	}

	public int getSleepCycles() {
		return sleepCycles;
	}
	
	public int getPollingAttempts() {
		return pollingAttempts;
	}

	public int getMessageStatusCode() {
		return messageStatusCode;
	}

	public String getMessageSource () {
		return messageSource;
	}

	/**
	 * Named getIsAllTCDataCollected rather than isAllTCDataCollected, so callers must use this
	 * exact name.
	 */
	public boolean getIsAllTCDataCollected () {
		return isAllTCDataCollected;
	}

	// ------------------------------Setters------------------------------

	public void setQManagerName(String qmName) {
		this.qManagerName = qmName;
	}

	public void setSourceQManagerName(String qmName) {
		this.sourceQManagerName = qmName;
	}

	public void setTargetQManagerName(String qmName) {
		this.targetQManagerName = qmName;
	}

	public void setQName(String queue) {
		this.qName = queue;
	}

	public void setXmitQName(String queue) {
		this.xmitQName = queue;
	}

	public void setResolvedQName(String queue) {
		this.resolvedQName = queue;
	}

	public void setSourceQName(String queue) {
		this.sourceQName = queue;
	}

	public void setTargetQName(String queue) {
		this.targetQName = queue;
	}

	public void setHostName(String host) {
		this.hostName = host;
	}

	public void setPutTime (long time) {
		this.putTime = time;
	}

	public void setStayTime (long time) {
		this.stayTime = time;
	}

	public void setMessageID(String msgID) {
		this.messageID = msgID;
	}
	
	/**
	 * Keeps the caller's array reference; later changes to that array are visible here.
	 */
	public void setMessageIDObject(byte[] msgID) {
		this.messageIDObject = msgID;
	}
	
	public void setCorrelationID(String corrID) {
		this.correlationID = corrID;
	}
	
	/**
	 * Keeps the caller's array reference; later changes to that array are visible here.
	 */
	public void setCorrelationIDObject(byte[] corrID) {
		this.correlationIDObject = corrID;
	}
	
	public void setOperationName(String opName) {
		this.operationName = opName;
	}
	
	public void setQueueType(String qType) {
		this.queueType = qType;
	}
	
	public void setChannelName(String cName) {
		this.channelName = cName;
	}

	// Maps the numeric channel type code to a readable name
	public void setChannelType (int cType){
		// Codes 1 and 2 both map to "SENDER". Any code not listed, including 5 and 6, becomes
		// "UNKNOWN". The field therefore always holds one of these fixed names and never the raw
		// number.
		switch (cType)
		{
			case ActivityReportConstants.MQCHT_SENDER:
				channelType = "SENDER";
				break;
			case ActivityReportConstants.MQCHT_SENDER2:
				channelType = "SENDER";
				break;
			case ActivityReportConstants.MQCHT_RECEIVER:
				channelType = "RECEIVER";
				break;
			case ActivityReportConstants.MQCHT_REQUESTER:
				channelType = "REQUESTER";
				break;
			case ActivityReportConstants.MQCHT_CLSTER_SENDER:
				channelType = "CLUSTER-SENDER";
				break;
			case ActivityReportConstants.MQCHT_CLSTER_RECEIVER:
				channelType = "CLUSTER-RECEIVER";
				break;
			case ActivityReportConstants.MQCHT_SERVER_CONNECTION:
				channelType = "SERVER-CONNECTION";
				break;
			default:
				channelType = "UNKNOWN";
		}
	}
	
	public void setApplicationName (String appName) {
		this.applicationName = appName;
	}

	public void setUserIdentifier (String userID) {
		this.userIdentifier = userID;
	}

	public void setMsgPersistence(int msgPers) {
		// Only 1 and 0 have their own names; every other value, negative ones included, is stored
		// as "PERSISTENT_AS_Q_DEF".
		if (msgPers == 1) {
			msgPersistence = "PERSISTENT";
		} else if (msgPers == 0) {
			msgPersistence = "NON-PERSISTENT";
		} else {
			msgPersistence = "PERSISTENT_AS_Q_DEF";
		}
	}

	public void setMsgExpiry(int expiry) {
		this.msgExpiry = expiry;
	}

	public void setFeedback(int feedback) {
		this.feedback = feedback;
	}

	public void setDeadLetterQName(String dlqName) {
		this.deadLetterQName = dlqName;
	}

	public void setIsDummyMessage(boolean isDummy) {
		this.isDummyMessage = isDummy;
	}

	public void setSleepCycles(int cycles) {
		this.sleepCycles = cycles;
	}

	public void setPollingAttempts(int attempts) {
		this.pollingAttempts = attempts;
	}
	
	public void setMessageStatusCode(int msgStatusCode) {
		this.messageStatusCode = msgStatusCode;
	}

	public void setMessageSource(String msgSource) {
		this.messageSource = msgSource;
	}

	public void setIsAllTCDataCollected(boolean isAllTCDataCollected) {
		this.isAllTCDataCollected = isAllTCDataCollected;
	}

	/**
	 * Prints the message status through its looked-up name rather than the raw code. The
	 * identifier byte arrays are not printed.
	 */
	public String toString() {
		// StringBuffer is synchronized, but this buffer is local, so that locking has no effect
		// here.
		StringBuffer sb = new StringBuffer(this.getClass().getName());
		sb.append("\n\t OperationName: " + getOperationName());
		sb.append("\n\t MessageID: " + getMessageID());
		sb.append("\n\t CorrelationID: " + getCorrelationID());
		sb.append("\n\t SourceQManagerName: " + getSourceQManagerName());
		sb.append("\n\t QManagerName: " + getQManagerName());
		sb.append("\n\t TargetQManagerName: " + getTargetQManagerName());
		sb.append("\n\t SourceQName: " + getSourceQName());
		sb.append("\n\t QName: " + getQName());
		sb.append("\n\t QueueType: " + getQueueType());
		sb.append("\n\t XmitQName: " + getXmitQName());
		sb.append("\n\t ResolvedQName: " + getResolvedQName());
		sb.append("\n\t TargetQName: " + getTargetQName());
		sb.append("\n\t PutTime: " + getPutTime());
		sb.append("\n\t StayTime: " + getStayTime());
		sb.append("\n\t ChannelName: " + getChannelName());
		sb.append("\n\t ChannelType: " + getChannelType());
		sb.append("\n\t ApplicationName: " + getApplicationName());
		sb.append("\n\t UserIdentifier: " + getUserIdentifier());
		sb.append("\n\t MsgPersistence: " + getMsgPersistence());
		sb.append("\n\t MsgExpiry: " + getMsgExpiry());
		sb.append("\n\t Feedback: " + getFeedback());
		sb.append("\n\t DeadLetterQName: " + getDeadLetterQName());
		sb.append("\n\t HostName: " + getHostName());
		sb.append("\n\t IsDummyMessage: " + isDummyMessage());
		sb.append("\n\t SleepCycles: " + getSleepCycles());
		sb.append("\n\t PollingAttempts: " + getPollingAttempts());
		sb.append("\n\t MessageStatus: " + ActivityReportConstants.lookupMessageStatus(getMessageStatusCode()));
		sb.append("\n\t MessageSource: " + getMessageSource());
		sb.append("\n\t IsAllTCDataCollected: " + getIsAllTCDataCollected());

		return sb.toString();
	}
}
