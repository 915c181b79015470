/*
 * Sends discovery QueuePacket objects as persistent datagram messages to a configured queue on a
 * queue manager reached over a client channel. A single shared instance holds the queue manager
 * connection and the open output queue. connectMQDiscoveryQueue must succeed before
 * writeDiscoveryQueuePacketToMQMonitor is called, because the write uses the queue handle
 * directly. Host, port, channel, SSL and CCSID settings are copied from MQMonitorProperties into
 * static fields when the class loads. getQueueManager retries once on the default server
 * connection channel, and close releases the queue before the queue manager.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.utility;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.MQConstants;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery.MQDiscoveryDataConstants;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.QueuePacket;

import java.io.IOException;
import java.util.Hashtable;

public class MQDiscoveryQueuePacketWriter implements
		MQDiscoveryDataConstants {
	private static final String CLASS_NAME = "MQDiscoveryQueuePacketWriter.";
	private static String queuename = MQMonitorProperties.MQ_AUTODISCOVERY_QUEUE_NAME_VALUE;
	/**
	 * Opens the queue for putting and inquiring, and makes MQ calls fail while the queue manager
	 * is quiescing instead of blocking its shutdown.
	 */
	private static int OPEN_WRITE_OPTIONS = MQConstants.MQOO_OUTPUT
			| MQConstants.MQOO_INQUIRE | MQConstants.MQOO_FAIL_IF_QUIESCING;
	private MQQueue writeQueue = null;
	private String agentName = null;
	private static MQDiscoveryQueuePacketWriter instance = null;
	private static String messageForMQMonitor = "NOT_ALL_QM_MONITORED";
	private MQQueueManager discoveryQM = null;
	private boolean successfulQueueConn = false;
	/**
	 * Set by the first getQueueManager call, so the connection summary in sb is built once and
	 * reused in every later log line.
	 */
	private static boolean sb_done = false; 
	private static String hostName = MQMonitorProperties.HANDSHAKE_QM_HOST_VALUE;
	private static String chlName = MQMonitorProperties.HANDSHAKE_QM_CHANNEL_VALUE;
	private static Integer port = MQMonitorProperties.HANDSHAKE_QM_PORT_VALUE;
	private static String ssl = MQMonitorProperties.HANDSHAKE_QM_SSL_VALUE;
	private static String cipher = MQMonitorProperties.HANDSHAKE_QM_CHANNEL_CIPHERSPEC_VALUE; 
	private static Integer characterSet = MQMonitorProperties.HANDSHAKE_QM_CHARACTER_SET_VALUE;; 
	private static StringBuffer sb = new StringBuffer();
	


	private MQDiscoveryQueuePacketWriter() {
		
		agentName = "MQClient-0";
	}
	
	/**
	 * Lazily creates the one shared instance; only this method is synchronized, so the connection
	 * methods rely on callers not running them concurrently.
	 */
	public static synchronized MQDiscoveryQueuePacketWriter getInstance(){
		if(instance==null){
			instance = new MQDiscoveryQueuePacketWriter();
		}
		return instance;
	}

	/**
	 * Reuses the connection and handle from earlier calls, so repeat calls are cheap. It returns
	 * true whenever writeQueue is open, whether it was opened now or before. If no queue manager
	 * could be reached, discoveryQM stays null and the next call tries again.
	 */
	public boolean connectMQDiscoveryQueue() {
		final String METHOD_NAME = "connectMQDiscoveryQueue ";
		boolean available = false;
		UtilityLogger.printDebug(CLASS_NAME+METHOD_NAME + "MQ discovery utility Queue Packet writer ");
		// Clearing the library's exception log stops the MQ classes from writing their own
		// exception output, so failures appear only through UtilityLogger.
		MQException.log = null;
		
		if(null == discoveryQM){
			discoveryQM = getQueueManager();
		}
		if(discoveryQM!=null && null == writeQueue){
			available = createQueueHandle(discoveryQM);
		}
		if(null != writeQueue) available = true;
		return available;
	}

	private boolean createQueueHandle(MQQueueManager discoveryQM) {
		final String METHOD_NAME = "createQueueHandle ";
		try {
			// A missing queue name property fails the handle without any MQ call.
			if(null == queuename) return false;
			// Trimming drops stray whitespace that the property value may carry.
			writeQueue = discoveryQM.accessQueue(queuename.trim(), OPEN_WRITE_OPTIONS);
			UtilityLogger.printDebug("");
			UtilityLogger.printDebug(CLASS_NAME + METHOD_NAME + "Successful write connection to queue: " + queuename + " for sending discovery data packet");
			return true;
		} catch (MQException e) {
			UtilityLogger.printDebug(CLASS_NAME + METHOD_NAME + "Problem in creating write connection to queue: " + queuename + " for writing discovery data packet. Check if this queue exist at the given queue manager." + e.getMessage());
			UtilityLogger.printDebug(CLASS_NAME + METHOD_NAME + e.getMessage());
			return false;
		}
	}

	/**
	 * Uses default put options. An MQException is logged and reported as false, and any other
	 * failure propagates to the caller.
	 */
	public boolean writeDiscoveryQueuePacketToMQMonitor(QueuePacket queuePacket) {
		boolean messageWritten = false;
		String mqMonitorAgentName = "MQClient-0";
		MQMessage message = createMessageForMQMonitorAgent(queuePacket,	mqMonitorAgentName);
		MQPutMessageOptions pmo = getPMO();
		try{
		writeQueue.put(message, pmo);
		messageWritten = true;
		}catch(MQException e){
			UtilityLogger.printDebug(e.getMessage());
		}
		return messageWritten;
	}

	private MQPutMessageOptions getPMO() {
		MQPutMessageOptions pmo = new MQPutMessageOptions();
		return pmo;
	}

	public static MQMessage createMessageForMQMonitorAgent(QueuePacket queuePacket,
			String agentName) {
		MQMessage msg = new MQMessage();
		try {
			msg.messageId = agentName.getBytes();
			msg.format = MQConstants.MQFMT_STRING;
			msg.persistence = MQConstants.MQPER_PERSISTENT;
			msg.messageType = MQConstants.MQMT_DATAGRAM;
			// Expiry is in tenths of a second: 24 hours
			msg.expiry = 24 * 3600 * 10;
			// Asks the queue manager to discard the message if it cannot be delivered, rather than
			// route it to a dead-letter queue.
			msg.report |= MQConstants.MQRO_DISCARD_MSG;
			// Java-serializes the packet into the body. On IOException the message is still
			// returned, possibly with an incomplete body.
			msg.writeObject(queuePacket);
		} catch (IOException e) {
			UtilityLogger.printDebug(e.getMessage());
		}
		return msg;
	}
	
	public MQQueueManager getQueueManager() {
		final String METHOD_NAME = "getQueueManager ";
		MQQueueManager autodiscoverQM = null;

		Hashtable<String, Object> mqProps = new Hashtable<String, Object>();
		mqProps.put(CMQC.HOST_NAME_PROPERTY, hostName);
		mqProps.put(CMQC.PORT_PROPERTY, port);
		mqProps.put(CMQC.CHANNEL_PROPERTY, chlName);
		mqProps.put(CMQC.TRANSPORT_PROPERTY, CMQC.TRANSPORT_MQSERIES_CLIENT);
		
		// The summary covers only the settings used on the first call.
		if(!sb_done){
			sb = new StringBuffer();
			sb.append(" hostName: ").append(hostName).append(" port: ").append(port);
		}
		
		if("enable".equals(ssl)) {
			mqProps.put(CMQC.SSL_CIPHER_SUITE_PROPERTY,cipher);
			if(!sb_done){
				sb.append(" cipher: ").append(MQMonitorProperties.handshake_qm_channel_cipherspec_prop_value);
			}
		}
		// A value of -1 leaves the CCSID to the client library's default.
		if(-1 != characterSet.intValue()) {
			mqProps.put(CMQC.CCSID_PROPERTY,characterSet);
			if(!sb_done){
				sb.append(" characterSet: ").append(characterSet);
			}
		}
		if(!sb_done){
			sb_done = true;
		}
		try {			
			// An empty queue manager name connects to whichever queue manager serves the channel
			// at this host and port.
			autodiscoverQM = new MQQueueManager("", mqProps);
			if(autodiscoverQM!=null){
				UtilityLogger.printDebug((CLASS_NAME + METHOD_NAME+"Successful connection to queue manager for writing discovery data using " + sb.toString() + " channel: " + chlName));
				return autodiscoverQM;
			}else{
				System.out.println(CLASS_NAME + METHOD_NAME+"Not able to create queue manager connection for writing discovery data using " + sb.toString() + " channel: " + chlName + ". Will try with another channel");
				UtilityLogger.printDebug(CLASS_NAME + METHOD_NAME+"Not able to create queue manager connection for writing discovery data using " + sb.toString() + " channel: " + chlName + ". Will try with another channel");
			}
		}catch(MQException me){
			UtilityLogger.printDebug(CLASS_NAME + METHOD_NAME + "Not able to create queue manager connection for writing discovery data using " + sb.toString() + " channel: " + chlName + ". Will try with another channel. " + me.getMessage());
			UtilityLogger.printDebug(CLASS_NAME + METHOD_NAME + me.getMessage());
		}catch(Exception e){
			UtilityLogger.printDebug(CLASS_NAME + METHOD_NAME + e.getMessage());			
			e.printStackTrace();
		}
		// Fall back to the default server connection channel
		if(autodiscoverQM==null){
			// Fallback attempt. It keeps the same host, port, SSL and CCSID settings and swaps
			// only the channel.
			mqProps.put(CMQC.CHANNEL_PROPERTY, "SYSTEM.DEF.SVRCONN");
			try{
			autodiscoverQM = new MQQueueManager("",mqProps);
				if(autodiscoverQM!=null){
					// Updating the static channel means later calls try the default channel first
					// and log it as the channel in use.
					chlName = "SYSTEM.DEF.SVRCONN";
					UtilityLogger.printDebug((CLASS_NAME + METHOD_NAME+"Successful connection to queue manager for writing discovery data using " + sb.toString() + " channel: " + chlName));
					return autodiscoverQM;
				}else{
					UtilityLogger.printDebug( (CLASS_NAME + METHOD_NAME+"Not able to create queue manager connection for writing discovery data using " + sb.toString() + " using different default channel: " + "SYSTEM.DEF.SVRCONN" + ". Verify the discovery properties in MQMonitor.properties. "));
					return null;
				}
			}catch(MQException me){
				UtilityLogger.printDebug((CLASS_NAME + METHOD_NAME+" Not able to create queue manager connection for writing discovery data using different channel " + sb.toString() + " channel: " + "SYSTEM.DEF.SVRCONN" + "."+me.getMessage()));
				UtilityLogger.printDebug( (CLASS_NAME + METHOD_NAME + me.getMessage()));
			}
		}
		
		
		
		// Reached when the fallback attempt also threw an MQException. Callers treat null as "not
		// connected" and may retry later.
		return null;
	}
	
	/**
	 * The queue is closed before the connection is dropped. If closing the queue throws, the
	 * disconnect is skipped, and with no open queue the queue manager connection is left
	 * untouched.
	 */
	public void close(){
		final String METHOD_NAME = "close ";
		if(writeQueue!=null){
			try{
				writeQueue.close();
				if(discoveryQM != null){
					discoveryQM.disconnect();
					discoveryQM.close();
				}
			}catch(MQException e){
				UtilityLogger.printDebug( (CLASS_NAME + METHOD_NAME + e.getMessage()));
			}
		}
	}

}
