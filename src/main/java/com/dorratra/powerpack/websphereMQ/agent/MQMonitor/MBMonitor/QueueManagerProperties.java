package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor;

import com.ibm.broker.config.proxy.BrokerProxy;

/**
 * The QueueManagerProperties contains queue manager properties and its attributes.
 */
public class QueueManagerProperties {

	private String brkName;
	private int port;
	/**
	 * Queue manager name; the empty string when "<broker>.queue.manager" is not set.
	 */
	private String queueuManager;
	private String hostName;
	/**
	 * The empty string means no channel was configured; the connection code then leaves the
	 * default channel in place.
	 */
	private String channelName;
	private String brokerIdentifier;
	/**
	 * Filled from the same "<broker>.ssl" property as cmpSsl, so the two always hold the same text
	 * when loaded by MBTreeConfigMain.
	 */
	private String JmsSsl;
	/**
	 * Holds the proxy from the last successful connection; it stays null if that connection
	 * failed.
	 */
	private BrokerProxy brk_prx;
	private BrokerTracer bt;
	private ExecutionGroupTracer egt;
	private MBTreeMsgflowStatistics msgflowt;
	private BrokerStatistics bst;

	/**
	 * Set to true only by getBrokerNameFromBrokerProxy, and only after BrokerProxy.getName()
	 * returns; the main loop starts no tracer threads for an entry while it is false.
	 */
	private boolean isConnected = false;
	/**
	 * The main loop reads this flag after its first pass: only entries with it set get new threads
	 * and an MBRestart, and the loop clears it again once MBRestart is started.
	 */
	private boolean shouldReconnect = false;

	private String cmpSsl;
	/**
	 * Read through gettEnableCMPSSL when the BrokerProxy is built; true selects the SSL connection
	 * parameters there.
	 */
	private boolean enablecmpssl = false;
	private boolean enablejmsssl = false;
	/**
	 * Stays -1 unless a character set is read from the properties; readMQBrokerListProperties
	 * stores -1 when the ".character.set" key is absent, so -1 means none was configured.
	 */
	private int characterSet = -1;

	/**
	 * The setBrokerName method sets the name of the broker.
	 * @param brkNme is the name of the broker.
	 */
	public void setBrokerName(String brkNme) {
		this.brkName = brkNme;
	}

	/**
	 * getBrokerName method returns the name of the broker.
	 * @return the name of the broker. 
	 */
	public String getBrokerName() {
		return this.brkName;
	}

	/**
	 * The setPort method sets the port number of the broker connection.
	 * @param port is the port number of the broker connection.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * The getPort method returns the port number of the broker.
	 * @return the port number of the broker connection
	 */
	public int getPort() {
		return this.port;
	}

	/**
	 * The setQueueManagerName method sets the queue manager name of the broker.
	 * @param qmName queue manager name of the broker
	 */
	public void setQueueManagerName(String qmName) {
		this.queueuManager = qmName;
	}

	/**
	 * Returns the queue manager name
	 */
	public String getQueueManagerName() {
		return this.queueuManager;
	}

	/**
	 * Sets the host name of the broker
	 */
	public void setHostName(String Hostname) {
		this.hostName = Hostname;
	}

	/**
	 * Returns the host name
	 */
	public String getHostName() {
		return this.hostName;
	}

	/**
	 * Sets the BrokerProxy object
	 */
	public void setBrokerProxyObject(BrokerProxy brk_prx) {
		this.brk_prx = brk_prx;
		return;
	}

	/**
	 * Returns the BrokerProxy Object
	 */
	public BrokerProxy getBrokerProxyObject() {
		return this.brk_prx;
	}

	/**
	 * Sets the BrokerThread
	 */
	public void setBrokerThread(BrokerTracer broker_thread) {
		this.bt = broker_thread;
		return;
	}

	/**
	 * Returns the BrokerThread
	 */
	public BrokerTracer getBrokerThread() {
		return this.bt;
	}

	/**
	 * Sets the boolean value isConnected.
	 * True if connection successful and false otherwise
	 */
	public void setIsconnected(boolean iscon) {
		this.isConnected = iscon;
		return;
	}

	/**
	 * Returns isConnected which shows the state of connection 
	 */
	public boolean getIsconnected() {
		return this.isConnected;
	}

	/**
	 * set ExecutionGroupThread
	 */
	public void setExecutionGroupThread(ExecutionGroupTracer eg_thread) {
		this.egt = eg_thread;
		return;
	}

	/**
	 * returns ExecutionGroupThread
	 */
	public ExecutionGroupTracer getExecutionGroupThread() {
		return this.egt;
	}

	/**
	 * set MBTreeMsgflowStatistics thread
	 */
	public void setMsgFlowThread(MBTreeMsgflowStatistics msg_thread) {
		this.msgflowt = msg_thread;
		return;
	}

	/**
	 * Returns MBTreeMsgflowStatistics thread
	 */
	public MBTreeMsgflowStatistics getMsgFlowThread() {
		return this.msgflowt;
	}

	/**
	 * set BrokerStatistics thread
	 */
	public void setBrokerStatsThread(BrokerStatistics bs_thread) {
		this.bst = bs_thread;
		return;
	}

	/**
	 * get BrokerStatistics thread
	 */
	public BrokerStatistics getBrokerStatsThread() {
		return this.bst;
	}

	/**
	 * setShouldReconnect method is used to set the reconnect property.
	 * If broken connection is detected, then it should reconnect. 
	 */
	public void setshouldReconnect(boolean reconnect) {
		this.shouldReconnect = reconnect;
		return;
	}

	/**
	 * getShouldReconnect method is used to check whether the connection is WebSphere message broker is broken or not.
	 * If the connection is broken, it returs true and false otherwise
	 */
	public boolean getshouldReconnect() {
		return this.shouldReconnect;
	}

	/**
	 * set broker identifier
	 */
	public void setBrokerIdentifier(String brokeridentifier) {
		this.brokerIdentifier = brokeridentifier;
		return;
	}

	/**
	 * get the broker identifier
	 */
	public String getBrokerIdentifier() {
		return this.brokerIdentifier;
	}

	/**
	 * set configuration management properties ssl
	 */
	public void setCmpSsl(String CmpSsl) {
		this.cmpSsl = CmpSsl;
		return;
	}

	/**
	 * get the configuration management properties ssl
	 */
	public String getCmpSSL() {
		return this.cmpSsl;
	}

	/**
	 * set JmsSsl
	 */
	public void setJmsSsl(String JmsSsl) {
		this.JmsSsl = JmsSsl;
		return;
	}

	/**
	 * get JmsSsl
	 */
	public String getJmsSsl() {
		return this.JmsSsl;
	}

	/**
	 * set EnableCMPSSL
	 */
	public void setEnableCMPSSL(boolean EnableCMPSSL) {
		this.enablecmpssl = EnableCMPSSL;
		return;
	}

	/**
	 * Name keeps its doubled "t"; callers use this spelling.
	 */
	public boolean gettEnableCMPSSL() {
		return enablecmpssl;
	}

	public void setEnableJMSSSL(boolean EnableJMSSSL) {
		this.enablejmsssl = EnableJMSSSL;
		return;
	}

	public boolean getEnableJMSSSL() {
		return this.enablejmsssl;
	}


	/**
	 * set broker channel name
	 */
	public void setChannelName(String chan_name) {
		this.channelName = chan_name;
		return;
	}

	/**
	 * get broker channel name
	 */
	public String getChannelName() {
		return this.channelName;
	}

	public int getCharacterSet() {
		return characterSet;
	}

	public void setCharacterSet(int characterSet) {
		this.characterSet = characterSet;
	}
}
