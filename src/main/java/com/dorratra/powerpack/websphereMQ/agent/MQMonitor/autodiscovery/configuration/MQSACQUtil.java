package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.configuration;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.pcf.MQCFH;
import com.ibm.mq.pcf.MQCFIN;
import com.ibm.mq.pcf.MQCFST;
import com.ibm.mq.pcf.PCFException;
import com.ibm.mq.pcf.PCFMessageAgent;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery.MQDiscoveryDataConstants;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Holds one client connection and one opened command queue per instance, so calls go in the order
 * openRemoteCommandQueue, then the create, start or stop methods, then closeMQ.
 */
public class MQSACQUtil implements MQDiscoveryDataConstants {
	private static Logger logger = Logger.getLogger(MQSACQUtil.class);
	private static final String CLASS_NAME = "MQSACQUtil."; 

	protected MQQueueManager qmanager;
	protected MQQueue remoteQueueManagerCommandQueue;
	protected MQQueue replyQueue;
	public String replyQueueName;
	protected MQQueueManager qmgr;
	protected final MQPutMessageOptions pmo = new MQPutMessageOptions();
	protected final MQGetMessageOptions gmo = new MQGetMessageOptions();
	
	/**
	 * The option values are set once here and shared by every put and get this instance makes.
	 */
	public MQSACQUtil()
	{
		pmo.options = MQPMO_NEW_CORREL_ID; // Allow the MQ classes to create a new correlation id
			
		gmo.options = 24577; // Wait for the response, fail if quiescing, convert the data
	}
	
	/**
	 * A failed connect is logged only at debug level, and the agent is returned unconnected, so
	 * callers cannot tell from the result whether it connected.
	 */
	private PCFMessageAgent createPCFAgent(String host, int port, String channel){

		PCFMessageAgent agent=new PCFMessageAgent();
		try{
			agent.connect(host,port,channel);
		}catch(MQException e){
			logger.debug(e);
			
		}		
		return agent;
	
	}
	/**
	 * On any MQException, qmgr or the command queue can stay null and false is returned; the
	 * create, start and stop methods may be called only after it returned true.
	 */
	public boolean openRemoteCommandQueue(String hostname, int port,
			String channelName, String sourceQM, String remoteQM){
		String METHOD_NAME = "openRemoteCommandQueue ";
		// Set up the connection properties
		Hashtable props = new Hashtable();
	    props.put("channel",channelName);
	    props.put("hostname", hostname);
	    props.put("port", port);

	    
		try {
			// Connects as a client to sourceQM through the given host, port and channel; the
			// command queue opened next belongs to remoteQM and is reached through this
			// connection.
			qmgr = new MQQueueManager(sourceQM, props);
			
			// Output, fail if quiescing
			int openOptions = 8208;
			
			// The queue is opened under remoteQM's name, so commands put here run on that queue
			// manager, not on sourceQM.
			remoteQueueManagerCommandQueue = qmgr.accessQueue(qmgr
					.getCommandInputQueueName(), openOptions, remoteQM, "",
					"mqm");
			
			replyQueueName = "SYSTEM.DEFAULT.LOCAL.QUEUE"; //default system queue
			return true;
		} catch (MQException e) {
			logger.debug(CLASS_NAME + METHOD_NAME + "Causes" + e.getCause());
			logger.debug(CLASS_NAME + METHOD_NAME,e);
		}
		return false;
}
	/**
	 * This will create the transmission queue on destination queue manager
	 * @param xmitQName
	 * @param queueManager
	 */
	public void createXmitQueue(String xmitQName,String queueManager) {
		String METHOD_NAME = "createXmitQueue ";
		// The header type and version passed to MQCFH.write below; the channel methods pass 1 and
		// 1 instead.
		int type = MQCFT_COMMAND_XR;
		int version = MQCFH_VERSION_3;
		MQMessage message;
		try {
			// The reply queue manager is set to the target, so any reply goes to the default local
			// queue on that queue manager.
			message = setHeaderMsgReplyQM(new MQMessage(),queueManager);
			// Create the PCF message header (create queue, three parameters)
			MQCFH.write(message, MQCMD_CREATE_Q,
					3, type, version);
			// Add a parameter for the queue name.
			MQCFST.write(message, MQCA_Q_NAME, xmitQName);
			// Add a parameter for the queue type.
			MQCFIN.write(message, MQIA_Q_TYPE,
					MQQT_LOCAL);
			// Add a parameter for usage.
			MQCFIN.write(message, MQIA_USAGE,
					MQUS_TRANSMISSION);
			// Send the PCF command to the queue manager.
			remoteQueueManagerCommandQueue.put(message, pmo);
			logger.debug(CLASS_NAME + METHOD_NAME + "Transmission Queue " + xmitQName + " created at " + queueManager
					+ " .");
		} catch (IOException e) {
			logger.error(CLASS_NAME + METHOD_NAME + "An error occured sending or processing an MQ PCF command.");
			logger.debug(CLASS_NAME + METHOD_NAME, e);
		} catch (MQException e) {
			// Failures are logged and swallowed; use createDiscoveryTransmissionQueue when the
			// caller needs to know that the send failed.
			logger.debug(e);
		}

	}

	/**
	 * Same as setHeaderMsgReplyQM except that the reply queue manager name is blank rather than a
	 * given target.
	 */
	public MQMessage setRequestMsg(MQMessage message) throws MQException {
		message.messageType = MQMT_REQUEST;

		// The expiry is counted in tenths of a second, so 21600 lets the request live for 2160
		// seconds, which is 36 minutes.
		message.expiry = 21600;
		message.report = MQRO_PASS_CORREL_ID;
		message.feedback = MQFB_NONE;
		message.format = "MQADMIN ";

		message.replyToQueueName = "SYSTEM.DEFAULT.LOCAL.QUEUE";
		message.replyToQueueManagerName = "";

		message.persistence = MQPER_NOT_PERSISTENT;

		return message;
	}
	
	/**
	 * Fills the message descriptor fields every PCF request here needs and returns the same
	 * message object, so a call can be chained into MQCFH.write.
	 */
	public MQMessage setHeaderMsgReplyQM(MQMessage message,String queueManager) throws MQException {
		message.messageType = MQMT_REQUEST;

		message.expiry = 21600;
		message.report = MQRO_PASS_CORREL_ID;
		message.feedback = MQFB_NONE;
		message.format = "MQADMIN ";

		message.replyToQueueName = "SYSTEM.DEFAULT.LOCAL.QUEUE";
		message.replyToQueueManagerName = queueManager;

		message.persistence = MQPER_NOT_PERSISTENT;

		return message;
	}
	
	/**
	 * The queue is closed before its connection is disconnected; the connection is disconnected
	 * even if the queue was not opened or its close throws.
	 */
	public void closeMQ() {
		if (remoteQueueManagerCommandQueue != null) {
			try {

				remoteQueueManagerCommandQueue.close();

			} catch (MQException e) {
				logger.debug(e);
			}
		
		}
		if (qmgr != null) {
			try {
				qmgr.disconnect();
			} catch (MQException e) {
				logger.debug(e);
			}
		}
	}
	/**
	 * Creating the Transmission Queue on the target QM's.
	 * 
	 * @param xmitQName
	 * @param queueManager
	 * @return
	 */
	public boolean createDiscoveryTransmissionQueue(String xmitQName, String queueManager) {
		String METHOD_NAME = "createDiscoveryTransmissionQueue ";
		
		// The result is false only when building or sending the command throws, so true means the
		// request was put, not that the queue now exists.
		boolean xmitQCreated = true;
		int type = MQCFT_COMMAND_XR;
		int version = MQCFH_VERSION_3;
		MQMessage message;
		try {
			message = setHeaderMsgReplyQM(new MQMessage(),queueManager);
			// Create the PCF message header (create queue, three parameters)
			MQCFH.write(message, MQCMD_CREATE_Q,
					3, type, version);
			// Add a parameter for the queue name.
			MQCFST.write(message, MQCA_Q_NAME, xmitQName);
			// Add a parameter for the queue type.
			MQCFIN.write(message, MQIA_Q_TYPE,
					MQQT_LOCAL);
			// Add a parameter for usage.
			MQCFIN.write(message, MQIA_USAGE,
					MQUS_TRANSMISSION);
			// Send the PCF command to the queue manager.
			remoteQueueManagerCommandQueue.put(message, pmo);
			logger.debug(CLASS_NAME + METHOD_NAME + "Transmission Queue " + xmitQName + " created at " + queueManager + " .");
		} catch (IOException e) {
			xmitQCreated = false;
			logger.error(CLASS_NAME + METHOD_NAME + "An error occured sending or processing an MQ PCF command.");
			logger.debug(CLASS_NAME + METHOD_NAME, e);
		} catch (MQException e) {
			xmitQCreated = false;
			logger.debug(CLASS_NAME + METHOD_NAME, e);
		}	
		return xmitQCreated;
	}
	
	/**
	 * Creating the Discovery Sender channel on the target QM's.
	 * 
	 * @param chlName
	 * @param xmitQName
	 * @param connName
	 * @param queueManager
	 * @return
	 */
	public boolean createDiscoverySenderChannel( String chlName, String xmitQName, String connName, String queueManager) {
		String METHOD_NAME = "createDiscoverySenderChannel ";
		
		boolean channelCreated = true;
		MQMessage message;
		try {
			message = setHeaderMsgReplyQM(new MQMessage(),queueManager);
			// Create the PCF message header (create channel, four parameters)
			MQCFH.write(message, MQCMD_CREATE_CHANNEL,
					4, MQCFT_COMMAND,
					MQCFH_VERSION_1);
			// Add a parameter for the channel name.
			MQCFST.write(message, MQCACH_CHANNEL_NAME, chlName);
			// Add a parameter for the channel type.
			MQCFIN.write(message, MQIACH_CHANNEL_TYPE,
					MQCHT_SENDER);
			// Add parameters for the transmission queue and the connection name.
			MQCFST.write(message, MQCACH_XMIT_Q_NAME, xmitQName);
			MQCFST.write(message, MQCACH_CONNECTION_NAME, connName);
			// Send the PCF command to the queue manager.
			remoteQueueManagerCommandQueue.put(message, pmo);
			logger.debug(CLASS_NAME + METHOD_NAME + "Channel " + chlName + " created at " + queueManager + " ." );
		} catch (PCFException e) {
			channelCreated = false;
			logger.debug(CLASS_NAME + METHOD_NAME, e);
		} catch (MQException e) {
			channelCreated = false;
			logger.debug(CLASS_NAME + METHOD_NAME, e);
		} catch (IOException e) {
			channelCreated = false;
			logger.error(CLASS_NAME + METHOD_NAME + "An error occured sending or processing an MQ PCF command.");
			logger.debug(CLASS_NAME + METHOD_NAME, e);
		}	
		return channelCreated;
	}
	
	/**
	 * Starting the Discovery Sender channel on the target QM's.
	 * 
	 * @param chlName
	 * @param queueManager
	 * @return
	 */
	public boolean startDiscoverySenderChannel( String chlName, String queueManager) {
		String METHOD_NAME = "startDiscoverySenderChannel ";
		boolean channelStarted = true;
		MQMessage message;
		try {
			message = setHeaderMsgReplyQM(new MQMessage(),queueManager);
			// Create the PCF message header (start channel, one parameter)
			MQCFH.write(message, MQCMD_START_CHANNEL,
					1, MQCFT_COMMAND,
					MQCFH_VERSION_1);
			// Add a parameter for the channel name.
			MQCFST.write(message, MQCACH_CHANNEL_NAME, chlName);
	        // Send the PCF command to the queue manager.
	        remoteQueueManagerCommandQueue.put(message, pmo);
			logger.debug(CLASS_NAME + METHOD_NAME + "Channel " + chlName + " started at " + queueManager + " ." );
		} catch (MQException e) {
			channelStarted = false;
			logger.debug(CLASS_NAME + METHOD_NAME, e);
		} catch (IOException e) {
			channelStarted = false;
			logger.error(CLASS_NAME + METHOD_NAME + "An error occured sending or processing an MQ PCF command.");
			logger.debug(CLASS_NAME + METHOD_NAME, e);
		}
		return channelStarted;
	}
	
	/**
	 * Stopping the Discovery Sender channel for the target QM's.
	 * 
	 * @param chlName
	 * @param queueManager
	 * @return
	 */
	public boolean stopDiscoverySenderChannel( String chlName, String queueManager) {
		String METHOD_NAME = "stopDiscoverySenderChannel ";
		boolean channelStoped = true;
		MQMessage message;
		try {
			message = setHeaderMsgReplyQM(new MQMessage(),queueManager);
			// Create the PCF message header (stop channel, three parameters)
			MQCFH.write(message, MQCMD_STOP_CHANNEL,
					3, MQCFT_COMMAND, MQCFH_VERSION_1);
			// Add a parameter for the channel name.
			MQCFST.write(message, MQCACH_CHANNEL_NAME, chlName);
			// Add a parameter for the channel status.
			MQCFIN.write(message, MQIACH_CHANNEL_STATUS,
					MQCHS_INACTIVE);
			// Add a parameter for the stop mode.
			MQCFIN.write(message, MQIACF_MODE,
					MQMODE_TERMINATE);
			// Send the PCF command to the queue manager.
			remoteQueueManagerCommandQueue.put(message, pmo);
			logger.debug(CLASS_NAME + METHOD_NAME + "Channel " + chlName + " stoped at " + queueManager + " .");
		} catch (MQException e) {
			channelStoped = false;
			logger.debug(CLASS_NAME + METHOD_NAME, e);
		} catch (IOException e) {
			channelStoped = false;
			logger.error(CLASS_NAME + METHOD_NAME + "An error occured sending or processing an MQ PCF command.");
			logger.debug(CLASS_NAME + METHOD_NAME, e);
		}	
		return channelStoped;
	}
	
	

	
	/**
	 * Sample run: it connects through QMGR1, creates a transmission queue on QMGR2 and closes the
	 * connection.
	 */
	public static void main(String[] args) {

		MQSACQUtil putmsgCmdQ = new MQSACQUtil();
		
		if (putmsgCmdQ.openRemoteCommandQueue("mqhost.example", 1414, "SYSTEM.AUTO.SVRCONN","QMGR1","QMGR2"))
			putmsgCmdQ.createXmitQueue("QMGR1_TRANS","QMGR2");
		putmsgCmdQ.closeMQ();
	}

}
