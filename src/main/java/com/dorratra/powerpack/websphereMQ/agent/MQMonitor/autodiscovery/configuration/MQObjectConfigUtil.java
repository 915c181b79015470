package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.configuration;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.pcf.MQCFH;
import com.ibm.mq.pcf.MQCFIL;
import com.ibm.mq.pcf.PCFException;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;
import com.ibm.mq.pcf.PCFParameter;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery.MQDiscoveryDataConstants;

import java.io.IOException;

/**
 * Class which provides helper methods to inspect and configure MQ objects
 * (channels, queues and queue manager attributes) using PCF commands.
 *
 */
public class MQObjectConfigUtil implements MQDiscoveryDataConstants {

	/**
	 * All methods log through this logger and swallow errors, so callers see failures only as
	 * false, null or -1 results.
	 */
	private static Logger logger = Logger.getLogger(MQObjectConfigUtil.class);

	private static final String CLASS_NAME = "MQObjectConfigUtil.";

	
	/**
	 * Method checks the queue manager(Local) to verify that  the sender channel of the remote
	 * queue manager exits and connects to the same remote queue manager.
	 * @param agent - MQ PCF agent connected to queue manager where the channel goes out.
	 * @param channel - Remote queue manager sender channel name.
	 * @param xmitQueue - Remote queue manager transmission queue.
	 * @param connName - Remote connection url of the remote queue manager.
	 * @return boolean value, representing whether the channel exits or not.
	 */
	public static boolean checkSenderChannel(PCFMessageAgent agent, String channel, String xmitQueue,
			String connName)	{
		final String METHOD_NAME = "checkSenderChannel ";
		
		PCFMessage	request = new PCFMessage(MQCMD_INQUIRE_CHANNEL_STATUS);
		request.addParameter(MQCACH_CHANNEL_NAME, channel);
		request.addParameter(MQIACH_CHANNEL_INSTANCE_TYPE, MQOT_CURRENT_CHANNEL);
		int[] attrs = { MQCACH_CHANNEL_NAME, MQCACH_CONNECTION_NAME, 
	              MQIACH_CHANNEL_STATUS,MQIACH_CHANNEL_TYPE,MQCACH_XMIT_Q_NAME };
		request.addParameter(MQIACH_CHANNEL_INSTANCE_ATTRS, attrs);
		boolean status = false;
		try	{
			PCFMessage[] responses = agent.send(request);
			String channelName = null;
			// The status inquiry may return one response per channel instance, so each is checked
			// and the first one that matches name, sender type, connection name and transmission
			// queue ends the search with true.
			for (int i=0; i<responses.length;i++)	{			
				channelName  = responses[i].getStringParameterValue(MQCACH_CHANNEL_NAME).trim();
				if (channel.equals(channelName))	{
					int channeltype = responses[i].getIntParameterValue(MQIACH_CHANNEL_TYPE);
					String connectionName = responses[i].getStringParameterValue(MQCACH_CONNECTION_NAME);
					connectionName = connectionName.trim();
					// Names come back padded with blanks, so every string value is trimmed before
					// it is compared with the caller's arguments.
					String xmitQName = responses[i].getStringParameterValue(MQCACH_XMIT_Q_NAME);
					xmitQName = xmitQName.trim();
					if (channeltype == MQCHT_SENDER && connName.equals(connectionName) && xmitQueue.equals(xmitQName))
						return true;				
				}
			}			
		}catch (MQException e) {	
			processMQException(e,"Channel",channel);		
		}catch (IOException e) {
			logger.error( CLASS_NAME + METHOD_NAME +	"An error occured sending or processing an MQ PCF command." );
			logger.debug( CLASS_NAME + METHOD_NAME ,e);
		}
		// Returns false when no instance matches or when any error was logged; true is only
		// returned from inside the loop.
		return status;
	}

	
	/**
	 * Verifies a channel. 
	 * Verifies whether an sender channel, created by the monitoring agent, exists in the queue manager
	 * Ensures that the sender channel, goes to the remote queue manager, being monitored by the monitoring agent.
	 * @param agent - MQ PCF entity representing system connection to local queue manager.
	 * @param channel - Sender channel of the remote queue manager in the local queue manager.
	 * @param xmitQueue - Remote queue manager transmission queue.
	 * @param connName - Remote queue manager connection host  and port number.
	 * @return boolean value, representing whether the channel exits or not.
	 */
	public static boolean verifySenderChannel(final PCFMessageAgent agent, 
			final String channel, final String xmitQueue,
			final String connName)	{	
		
		final String METHOD_NAME = "verifySenderChannel ";
		
		boolean status = false;
		final PCFMessage pcfCmd = new PCFMessage(MQCMD_INQUIRE_CHANNEL);
		pcfCmd.addParameter(MQCACH_CHANNEL_NAME, channel);
		pcfCmd.addParameter(MQIACH_CHANNEL_TYPE, MQCHT_SENDER);
		try	{
			final PCFMessage[] responses = agent.send(pcfCmd);
			// Only the first response is examined; with a name filter and a sender-type filter at
			// most one definition is expected.
			final String channelName = responses[0].getStringParameterValue(MQCACH_CHANNEL_NAME).trim();
			if (!channel.equals(channelName))
				return status;				
			int channeltype = responses[0].getIntParameterValue(MQIACH_CHANNEL_TYPE);
			String connectionName = responses[0].getStringParameterValue(MQCACH_CONNECTION_NAME);
			connectionName = connectionName.trim();
			String xmitQName = responses[0].getStringParameterValue(MQCACH_XMIT_Q_NAME);
			xmitQName = xmitQName.trim();
			// All three properties must match exactly, after trimming, for the channel to count as
			// one that goes to the monitored queue manager.
			if (channeltype != MQCHT_SENDER || !connName.equals(connectionName) || !xmitQueue.equals(xmitQName))
				return status;			
			status = true;
		}catch (MQException e) {	
			processMQException(e,"Channel",channel);
		}catch (Exception e) {
			logger.debug( CLASS_NAME + METHOD_NAME +	"UnExpected exception. " );
			logger.debug( CLASS_NAME + METHOD_NAME ,e);
		}
		return status;
	}
		

	/**
	 * Helper method for to process MQ exception.
	 * @param mqe - MQ Exception.
	 * @param objectName - MQ object name, e.g. Queue, Channel, Queue Manager etc
	 * @param objectValue - Name of the MQ Object e.g. READ  for Queue name.
	 */
	private static void processMQException(final MQException mqe, 
			final String objectName, final String objectValue)	{
		final String METHOD_NAME = "processMQException ";
		final int rc = mqe.reasonCode;		
		// Known reason codes are only logged; nothing is rethrown, so callers rely on their
		// default return values to signal failure.
		switch (rc)	{
		// This reason code is ignored without any log entry.
		case MQRC_NO_MSG_AVAILABLE :
			// nothing to report
			break;
		case MQRC_UNKNOWN_OBJECT_NAME :
			logger.debug( CLASS_NAME + METHOD_NAME + objectName +" "+ objectValue + "is unknown.");
			break;
		case MQRCCF_CHANNEL_IN_USE :
			logger.debug( CLASS_NAME + METHOD_NAME + objectName +" "+ objectValue + " is running.");
			break;
		default	:
			logger.debug( CLASS_NAME + METHOD_NAME +	"UnExpected MQException occured. " + rc );
			logger.debug( CLASS_NAME + METHOD_NAME ,mqe);
		}
	}
	

	/**
	 * Helper method to create an MQ channel, using PCF command.
	 * The channel created, will connect to the discovery application.
	 * @param agent - Agent connected to the local queue manager
	 * @param channelName - Name of the channel e.g. temp.chl.JDMQMonitor.
	 * @param transmisionQueue - Local queue manager transmission queue name.
	 * @param connName - Connection url of the local queue manager.
	 * @return boolean - True channel is created ELSE channel creation is failed
	 */
	public static boolean createDiscoveryChannel(final PCFMessageAgent agent, 
			final String channelName, final String transmisionQueue, 
			final String connName)	{
		final String METHOD_NAME = "createDiscoveryChannel ";
		
		boolean channelCreated = false;
		
		final PCFMessage	request =
			new PCFMessage(MQCMD_CREATE_CHANNEL);
		request.addParameter(MQCACH_CHANNEL_NAME, channelName);
		request.addParameter(MQIACH_CHANNEL_TYPE, MQCHT_SENDER);
		request.addParameter( MQCACH_XMIT_Q_NAME, transmisionQueue);
		request.addParameter(MQCACH_CONNECTION_NAME, connName);
		try	{
			final PCFMessage[] responses = agent.send(request);
			// Only the first response's completion code decides success; an existing channel
			// arrives as a PCFException and leaves the result false.
			if (responses[0].getCompCode() == MQCC_OK)	{
				logger.debug( CLASS_NAME + METHOD_NAME +	"Created " + channelName + " successfuly.");
				channelCreated = true;
			}
		}catch (PCFException pcfEx) {
			switch (pcfEx.reasonCode)	{
			// An existing channel is only logged here, and the method still returns false, so
			// callers cannot tell "already exists" from other failures by the return value.
			case MQRCCF_OBJECT_ALREADY_EXISTS :
				logger.debug( CLASS_NAME + METHOD_NAME +	"Channel " + channelName+ " already exists." );
				break;
			default :
				logger.debug( CLASS_NAME + METHOD_NAME +	"PCF Exception :" + pcfEx.reasonCode);
			}
		}catch (MQException e) {	
			processMQException(e, "Channel", channelName);
		}catch (IOException e) {
			logger.error( CLASS_NAME + METHOD_NAME +	"An error occured sending or processing an MQ PCF command." );
			logger.debug( CLASS_NAME + METHOD_NAME ,e);
		}
		return channelCreated;
	}
	
	
	/**
	 * Helper method to change the default transmission queue name in local queue manager.
	 * Default transmission queue will be changed to something like DEFAULT.XMITQ.TEMP.J
	 * So, that there will be non conflicts in transmission queue messages.
	 * @param agent - MQ PCF agent connected to remote queue manager.
	 * @param transmissionQueue - Local queue manager transmission queue name. 
	 */
	public static void changeQMAttribute(final PCFMessageAgent agent, 
			final String transmissionQueue)	{
		final String METHOD_NAME = "changeQMAttribute ";
		
		final PCFMessage request = 
			new PCFMessage(MQCMD_CHANGE_Q_MGR);
	    request.addParameter(MQCA_DEF_XMIT_Q_NAME, transmissionQueue);
	    // The change is forced with MQFC_YES, so it is applied even where the queue manager would
	    // otherwise refuse it.
	    request.addParameter(MQIACF_FORCE, MQFC_YES);
		// Send the request.
		try	{
			final PCFMessage[] responses = agent.send(request);
			if (responses[0].getCompCode() == MQCC_OK)	{
				logger.debug( CLASS_NAME + METHOD_NAME +	"QM Default transmission Queue changed to "
						+ transmissionQueue + " successfuly." );
			}
		}catch (PCFException pcfEx) {
			logger.debug( CLASS_NAME + METHOD_NAME +	"PCF Exception :" + pcfEx.reasonCode);
			logger.debug( CLASS_NAME + METHOD_NAME ,pcfEx);	
		}catch (MQException e) {
			logger.debug( CLASS_NAME + METHOD_NAME + e.reasonCode);
			logger.debug( CLASS_NAME + METHOD_NAME , e);
		}catch (IOException e) {
			logger.error( CLASS_NAME + METHOD_NAME +	"An error occured sending or processing an MQ PCF command." );
			logger.debug( CLASS_NAME + METHOD_NAME ,e);
		}	
	}

	
	/**
	 * Helper method to create an MQ transmission queue, using PCF command.
	 * The queue created, will be used by the discovery application, for retrieving 
	 * proxy entries from the remote queue manager.
	 * @param agent - MQ PCF agent connected to local queue manager
	 * @param queueName - Name of the queue e.g. temp.chl.JDMQMonitor.
	 * @return boolean - True, if the queue was created; false also when it existed already.
	 */
	public static boolean createDiscoveryQueue(final PCFMessageAgent agent, 
			final String queueName)	{
		final String METHOD_NAME = "createDiscoveryQueue ";
		boolean queueCreated = false;
		
		final PCFMessage request = new PCFMessage(MQCMD_CREATE_Q);
		request.addParameter(MQCA_Q_NAME, queueName);
		request.addParameter(MQIA_Q_TYPE, MQQT_LOCAL);
		// The queue is created as a local queue with transmission usage, so it can serve as the
		// transmission queue of a sender channel.
		request.addParameter(MQIA_USAGE, MQUS_TRANSMISSION);
		// Send the request.
		try	{
			final PCFMessage[] responses = agent.send(request);
			if (responses[0].getCompCode() == MQCC_OK)	{
				// Success is written to standard output rather than the logger, unlike the other
				// methods in this class.
				System.out.println("Created " + queueName + " successfuly.");
				queueCreated = true;
			}
		}catch (PCFException pcfEx) {
			logger.debug( CLASS_NAME + METHOD_NAME +	"PCF Exception :" + pcfEx.reasonCode);
			logger.debug( CLASS_NAME + METHOD_NAME ,pcfEx);
		}catch (MQException e) {	
			processMQException(e,"Queue",queueName);
		}catch (Exception e) {
			logger.debug( CLASS_NAME + METHOD_NAME +	"UnExpected exception. " );
			logger.debug( CLASS_NAME + METHOD_NAME ,e);
		}
		return queueCreated;
	}
	
	
	/**
	 * Helper method to start an MQ Channel.
	 * @param agent - MQ PCF agent connected to local queue manager.
	 * @param channelName - Name of the MQ channel.
	 * @return boolean  - True, if the channel is started
	 * 			otherwise,- False.
	 */
	public static boolean startChannel(final PCFMessageAgent agent, final String channelName)	{
		
		final String METHOD_NAME = "startChannel ";
		
		boolean channelStarted = false;
		
		final PCFMessage request = new PCFMessage(MQCMD_START_CHANNEL);
		request.addParameter(MQCACH_CHANNEL_NAME, channelName);
		try	{
			final PCFMessage[] responses = agent.send(request);
			if (responses[0].getCompCode() == MQCC_OK)	{
				channelStarted = true;
				logger.debug( CLASS_NAME + METHOD_NAME +	"Channel " + channelName + " started successfuly." );
			}
		}catch (PCFException pcfEx) {
			switch (pcfEx.reasonCode)	{
			// A channel that is already running counts as started, so callers can call this
			// without checking the channel state first.
			case MQRCCF_CHANNEL_IN_USE :
				logger.debug( CLASS_NAME + METHOD_NAME +	"Channel " + channelName + " running." );
				channelStarted = true;
				break;
			default :
				logger.debug( CLASS_NAME + METHOD_NAME +	"PCF Exception :" + pcfEx.reasonCode);
			}
		}catch (MQException e) {	
			processMQException(e,"Channel",channelName);
		}catch (IOException e) {
			logger.error( CLASS_NAME + METHOD_NAME +	"An error occured sending or processing an MQ PCF command." );
			logger.debug( CLASS_NAME + METHOD_NAME ,e);
		}		
		return channelStarted;
	}
	
	
	/**
	 * Request the server-connection channels detail from the queue manager.
	 * This is used to get an array of channel names.
	 * @param agent - MQ PCF Agent to which the agent is connected.
	 * @return String[] Array of channel names.
	 */
	public static String[] requestChannelDetail(final PCFMessageAgent	agent)	{
		
		final String METHOD_NAME = "requestChannelDetail ";
		
		String[] channels = null;	
		try
		{
			PCFMessage pcfCmd = new PCFMessage(MQCMD_INQUIRE_CHANNEL);
			// The wildcard name together with the server-connection type returns every
			// server-connection channel definition.
			pcfCmd.addParameter(MQCACH_CHANNEL_NAME, "*");
			pcfCmd.addParameter(MQIACH_CHANNEL_TYPE,MQCHT_SVRCONN);
			PCFMessage[] responses = agent.send(pcfCmd);
			// The array is sized from the response count, so an empty reply gives a zero-length
			// array while any send failure gives null; callers must handle both.
			channels = new String[responses.length];
			String channelName = null;
			for (int i=0; i<responses.length;i++)	{							
				channelName  = responses[i].getStringParameterValue(MQCACH_CHANNEL_NAME).trim();
				channels[i] = channelName;			
			}					
		}catch (MQException ex)	{
			logger.debug( CLASS_NAME + METHOD_NAME , ex);
		}catch (IOException e) {
			logger.error( CLASS_NAME + METHOD_NAME +	"An error occured sending or processing an MQ PCF command." );
			logger.debug( CLASS_NAME + METHOD_NAME ,e);
		}
		return channels;		
	}
	
	/**
	 * Helper method to return intParameter of the remote queue manager.
	 * @param agent - MQ PCF Agent connected to the queue manager.
	 * @param parameter - Parameter id of the Queue Manager
	 * @return int value
	 */
	public static int getQueueMgrIntParameterValue(final PCFMessageAgent agent, final int parameter)	{
		
		final String METHOD_NAME = "getQueueMgrIntParameterValue ";
		// -1 is returned whenever the inquiry fails or the completion code is not MQCC_OK, so
		// callers must treat -1 as "unknown".
		int parameterValue = -1;
		try	{
			final PCFMessage request = new PCFMessage(MQCMD_INQUIRE_Q_MGR );
			// Only the coded character set id is requested, so the value read back for any other
			// parameter id depends on what the queue manager returns beyond that attribute.
			final int[] attrs = { MQIA_CODED_CHAR_SET_ID };					
			request.addParameter(MQIACF_Q_MGR_ATTRS, attrs);
			//Get response from remote queue manger.
			final PCFMessage[] responses = agent.send(request);
			if (responses[0].getCompCode() == MQCC_OK)	{
				parameterValue = responses[0].getIntParameterValue(parameter);
				logger.debug( CLASS_NAME + METHOD_NAME +	"Queue Manager Parameter : " + parameter
						+ " value : " + parameterValue);
			}			
		}catch (PCFException pcfEx) {
			logger.debug( CLASS_NAME + METHOD_NAME +	"PCF Exception :" + pcfEx.reasonCode);
		}catch (MQException e) {
			logger.debug( CLASS_NAME + METHOD_NAME +	"Expected exception" + e.reasonCode);
			logger.debug( CLASS_NAME + METHOD_NAME ,e);
		}catch (IOException e) {
			logger.error( CLASS_NAME + METHOD_NAME +	"An error occured sending or processing an MQ PCF command." );
			logger.debug( CLASS_NAME + METHOD_NAME ,e);
		}
		return parameterValue;
	}
	
	
	
	public static void main(String[] args) {

		PCFMessageAgent   agent  =  PCFAgentConnect.createPCFMessageAgentForRemoteQM( "mq-host.example", 3601,"SYSTEM.AUTO.SVRCONN","TESTQM1","TESTQM2");
		requestChannelDetail(agent);
		
	
	}

	
	/**
	 * Channel status related information.
	 */
	public static String[] CHANNEL_STATUS=
			{"Inactive", "Binding", "Starting", "Running", "Stopping",
		"Retrying","Stopped","Requesting","Paused","","","","","Initializing"};
	
	/**
	 * Helper method to check whether a channel with 
	 * name and channel Type:Receiver exits in the queue manager. 
	 * @param agent - MQ PCF Agent connected to the queue manager.
	 * @param channel - Channel name to be checked.
	 * @return boolean value, representing whether the channel exits.
	 */
	public static boolean checkRecevChannelExits(final PCFMessageAgent agent, final String channel)	{
		
		final String METHOD_NAME = "checkRecevChannelExits ";
		
		final PCFMessage	request =
			new PCFMessage(MQCMD_INQUIRE_CHANNEL);
		boolean exsistingChannel = false;
		request.addParameter(MQCACH_CHANNEL_NAME, channel);
		try	{
			// No channel type filter is sent, so every definition with this name is returned and
			// the type is tested per response; only a receiver definition gives true.
			final PCFMessage[] responses = agent.send(request);
			String channelName = null;
			for (int i=0; i<responses.length;i++)	{			
				channelName  = responses[i].getStringParameterValue(MQCACH_CHANNEL_NAME).trim();
				if (channel.equals(channelName))	{
					final int channeltype = responses[i].getIntParameterValue(MQIACH_CHANNEL_TYPE);
					if (channeltype == MQCHT_RECEIVER)
						return true;				
				}
			}			
		}catch (MQException mqe) {	
			processMQException(mqe,"Channel",channel);		
		}catch (IOException e) {
			logger.error( CLASS_NAME + METHOD_NAME +	"An error occured sending or processing an MQ PCF command." );
			logger.debug( CLASS_NAME + METHOD_NAME ,e);
		}
		// Reached when nothing matches or an error was logged, so the result is false in both
		// cases.
		return exsistingChannel;
	}
	
	
	/**
	 * Helper method to create receiver channel in local queue manager.
	 * @param agent - MQ PCF Agent connected to the queue manager.
	 * @param channelName- Name of the Receiver channel.
	 */
	public static void createRecverChannel(final PCFMessageAgent agent, 
			final String channelName)	{
		final String METHOD_NAME = "createRecverChannel ";
		final PCFMessage	request =
			new PCFMessage(MQCMD_CREATE_CHANNEL);
		request.addParameter(MQCACH_CHANNEL_NAME, channelName);
		request.addParameter(MQIACH_CHANNEL_TYPE, MQCHT_RECEIVER);
		try	{
			final PCFMessage[] responses = agent.send(request);
			if (responses[0].getCompCode() == MQCC_OK)	{
				logger.debug( CLASS_NAME + METHOD_NAME +	"Created " + channelName + " successfuly.");
			}
		}catch (PCFException e) {
			logger.debug(e);
		}catch (MQException mqe) {	
			processMQException(mqe,"Channel",channelName);
		}catch (IOException e) {
			logger.error( CLASS_NAME + METHOD_NAME +	"An error occured sending or processing an MQ PCF command." );
			logger.debug( CLASS_NAME + METHOD_NAME ,e);
		}		
	}
	
	
	/**
	 * Returns the Transmission Queue name of the local queue manager.
	 * This is usually a queue with a name as follows 'My.Local.Queue.Manager.XMITQ'.
	 * This will be used to determine whether to delete/remove the queue after the discovery.
	 * @param agent - MQ PCF Agent connected to the queue manager.
	 */
	public static String getQueueMgrXmitName(final PCFMessageAgent agent)	{
	
		final String METHOD_NAME = "getQueueMgrXmitName ";
		
		String xmitQName = null;
		try	{
			final PCFMessage request = new PCFMessage(MQCMD_INQUIRE_Q_MGR );
			final int[] attrs = { MQCA_DEF_XMIT_Q_NAME };					
			request.addParameter(MQIACF_Q_MGR_ATTRS, attrs);
			final PCFMessage[] responses = agent.send(request);
			if (responses[0].getCompCode() == MQCC_OK)	{
				xmitQName =  responses[0]
				           .getStringParameterValue(MQCA_DEF_XMIT_Q_NAME).trim();
				logger.debug( CLASS_NAME + METHOD_NAME +	"Xmit Queue Name: "+xmitQName );
			}			
		}catch (PCFException pcfEx) {
			logger.debug( CLASS_NAME + METHOD_NAME +	"PCF Exception :" + pcfEx.reasonCode);
		}catch (MQException e) {
			logger.debug( CLASS_NAME + METHOD_NAME +	"UnExpected exception" + e.reasonCode);
			logger.debug( CLASS_NAME + METHOD_NAME ,e);
		}catch (IOException e) {
			logger.error( CLASS_NAME + METHOD_NAME +	"An error occured sending or processing an MQ PCF command." );
			logger.debug( CLASS_NAME + METHOD_NAME ,e);
		}
		return xmitQName;
	}
	
	
	/**
	 * Helper method to Delete/remove Transmission queue.
	 * Used by the discovery monitor.
	 * @param agent - MQ PCF Agent connected to the remote queue manager.
	 * @param queueName - Name of the queue name.
	 * @return boolean value representing status of the operation
	 */
	public static boolean removeXmitQueue(final PCFMessageAgent agent, final String queueName)	{
		final String METHOD_NAME = "removeXmitQueue ";
		
		boolean xmitQRemoved = false;
		final PCFMessage	request = new PCFMessage(MQCMD_DELETE_Q);
		request.addParameter(MQCA_Q_NAME, queueName);
		// MQPO_YES purges any messages still on the queue, so the delete does not fail because the
		// queue is not empty.
		request.addParameter(MQIACF_PURGE, MQPO_YES);
		try	{
			final PCFMessage[] responses = agent.send(request);
			if (responses[0].getCompCode() == MQCC_OK)	{
				xmitQRemoved = true;
				logger.debug(CLASS_NAME + METHOD_NAME +	queueName + " removed" +
						" successfuly." );
			}
		}catch (PCFException e) {
			logger.debug(e);
		}catch (MQException e) {
			logger.debug( CLASS_NAME + METHOD_NAME , e);
		}catch (IOException e) {
			logger.error( CLASS_NAME + METHOD_NAME +	"An error occured sending or processing an MQ PCF command." );
			logger.debug( CLASS_NAME + METHOD_NAME ,e);
		}
		return xmitQRemoved;
	}
	
	
	/**
	 * Helper method to stop discovery channel in the local queue manager.
	 * Used by the discovery monitor.
	 * @param agent - MQ PCF Agent connected to the remote queue manager.
	 * @param channelName - Name of the discovery channel e.g. temp.channel.TEMP.JD
	 * @return boolean value representing status of the operation
	 */
	public static boolean stopChannel(final PCFMessageAgent agent, final String channelName)	{
		
		final String METHOD_NAME = "stopChannel ";
		
		boolean channelStoped = false;
	final PCFMessage request = new PCFMessage(MQCMD_STOP_CHANNEL);
		request.addParameter(MQCACH_CHANNEL_NAME, channelName);
		// The stop requests the channel to end in the inactive state with MQMODE_TERMINATE.
		request.addParameter(MQIACH_CHANNEL_STATUS,MQCHS_INACTIVE);
		request.addParameter(MQIACF_MODE,MQMODE_TERMINATE);	
		
		try	{
			final PCFMessage[] responses = agent.send(request);
			if (responses[0].getCompCode() == MQCC_OK)	{
				channelStoped = true;
				logger.debug( CLASS_NAME + METHOD_NAME +	"Channel " + channelName + " stoped successfuly." );
			}
		}catch (PCFException pcfEx) {
			switch (pcfEx.reasonCode)	{
			// Reason 4031 is logged as "running" and the result stays false.
			case MQRCCF_CHANNEL_IN_USE :
				logger.debug( CLASS_NAME + METHOD_NAME +	"Channel " + channelName + " running." );
				break;
			default :
				logger.debug( CLASS_NAME + METHOD_NAME +	"PCF Exception :" + pcfEx.reasonCode);
			}
		}catch (MQException mqe) {	
			processMQException(mqe,"Channel",channelName);
		}catch (IOException e) {
			logger.error( CLASS_NAME + METHOD_NAME +	"An error occured sending or processing an MQ PCF command." );
			logger.debug( CLASS_NAME + METHOD_NAME ,e);
		}		
		return channelStoped;
		
	}
	
	
	/**
	 * Should return null, if the remote queue manager is not in cluster.
	 * cluster name is returned when the remote queue manager is in the caluster.
	 * @param agent mq pcf agent
	 * @param qmgrName name of the queue manager
	 * @return cluster name
	 */
	public static String getQueueMgrRepositoryName(final PCFMessageAgent agent, 
			final String qmgrName)	{
		
		final String METHOD_NAME = "getQueueMgrRepositoryName ";
		
		String repositoryName = null;
		try	{
			final PCFMessage request = new PCFMessage(MQCMD_INQUIRE_Q_MGR );
			// The attribute id is requested and read back as MQCA_REPOSITORY_NAME, so both
			// refer to the same attribute for the lookup to work.
			final int[] attrs = { MQCA_REPOSITORY_NAME };					
			request.addParameter(MQIACF_Q_MGR_ATTRS, attrs);
			final PCFMessage[] responses = agent.send(request);
			if (responses[0].getCompCode() == MQCC_OK)	{
				repositoryName =  responses[0]
				           .getStringParameterValue(MQCA_REPOSITORY_NAME).trim();
				logger.debug( CLASS_NAME + METHOD_NAME +	"Cluster repository: "+repositoryName );
			}			
		}catch (PCFException pcfEx) {
			logger.debug( CLASS_NAME + METHOD_NAME +	"PCF Exception :" + pcfEx.reasonCode);
		}catch (MQException e) {
			logger.debug( CLASS_NAME + METHOD_NAME +	"UnExpected exception" + e.reasonCode);
			if (logger.isDebugEnabled())	
				e.printStackTrace();
		}catch (IOException e) {
			logger.error( CLASS_NAME + METHOD_NAME +	"An error occured sending or processing an MQ PCF command." );
			logger.debug(e);
		}
		return repositoryName;
	}
	
	
	/**
	 * Helper method. 
	 * Checks whether the remote queue manager is part of the cluster.
	 * @param pcfagent MQ PCF Agent to remote queue manager
	 * @param repositoryName - cluster name
	 * @param remoteQMName - name of the remote queue manager
	 * @return boolean value representing whether the remote qmgr is part of the cluster or not.
	 */
	public static boolean isRemoteQmgrInCluster(final PCFMessageAgent pcfagent, 
			final String repositoryName, final String remoteQMName)	{
		
		final String METHOD_NAME = "isRemoteQmgrInCluster ";
		
		// A null or empty repository name means the local queue manager is in no cluster, so no
		// inquiry is sent.
		if (null == repositoryName || repositoryName.length() == 0)
			return false;
		try	{
			final PCFMessage request = new PCFMessage(MQCMD_INQUIRE_CLUSTER_Q_MGR  
			);
			int[] attrs = { MQIACF_ALL };					
			request.addParameter(MQCA_CLUSTER_Q_MGR_NAME, remoteQMName);
			request.addParameter(MQIACF_CLUSTER_Q_MGR_ATTRS, attrs);
			PCFMessage[] responses = pcfagent.send(request);
			if (responses[0].getCompCode() != MQCC_OK )
				return false;
			String remoteQMClusterName =  responses[0]
					.getStringParameterValue(MQCA_CLUSTER_NAME).trim();
			// The remote queue manager counts as in the cluster only when its reported cluster
			// name equals the local repository name exactly after trimming.
			if (null != remoteQMClusterName && remoteQMClusterName.equals(repositoryName))
					return true;
			return false;
		}catch (PCFException pcfEx) {
			switch (pcfEx.reasonCode)	{
			// Reason 2085 here means the remote queue manager is not known to the cluster; the
			// method returns false after logging.
			case MQRC_UNKNOWN_OBJECT_NAME :
				logger.debug( CLASS_NAME + METHOD_NAME +	"Queue Manager " + remoteQMName
						+ " is not part of  " + repositoryName + ".");
				break;
			default :
				logger.debug( CLASS_NAME + METHOD_NAME +	"PCF Exception :" + pcfEx.reasonCode);
			}
			logger.debug( CLASS_NAME + METHOD_NAME +	"PCF Exception :" + pcfEx.reasonCode);
			logger.debug( CLASS_NAME + METHOD_NAME ,pcfEx);
			return false;
		}catch (MQException e) {
			logger.debug( CLASS_NAME + METHOD_NAME , e);
			return false;
		}catch (IOException e) {
			logger.error( CLASS_NAME + METHOD_NAME +	"An error occured sending or processing an MQ PCF command." );
			logger.debug( CLASS_NAME + METHOD_NAME ,e);
			return false;
		}
	}
	
	
	/**
	 * Cluster name is returned when the remote queue manager is in the cluster.
	 * @param hostName
	 * @param port
	 * @param channelName
	 * @param queueManagerName
	 * @param remoteQueueManagerName
	 * @return cluster name, or null if the remote queue manager is not in the cluster
	 */
	public static String getQueueManagerInCluster(String hostName, int port, String channelName,
			String queueManagerName, String remoteQueueManagerName) {
		
		final String METHOD_NAME = "getQueueManagerInCluster ";
		
		// The agent is always closed before returning, even when the repository lookup or the
		// cluster check failed, since both helpers catch their own errors.
		PCFMessageAgent pcfAgent=  PCFAgentConnect.createPCFMessageAgentForLocalQM(hostName,
				port,channelName);
		String repositoryName = getQueueMgrRepositoryName(pcfAgent, queueManagerName);
		boolean isInCluster = isRemoteQmgrInCluster( pcfAgent, repositoryName,
				remoteQueueManagerName);
		// A repository name is only returned when the remote queue manager is confirmed in that
		// cluster; otherwise null.
		if (!isInCluster)
			repositoryName = null;
		closePCFMessageAgent(pcfAgent);
		return repositoryName;
	}
	
	/**
	 * Helper method. Closes PCF Agent
	 * @param agent
	 */
	private static void closePCFMessageAgent(PCFMessageAgent agent)	{
		final String METHOD_NAME = "closePCFMessageAgent ";
		try	{
			agent.disconnect();
			// Setting the parameter to null only clears the local copy; the caller's reference is
			// not affected.
			agent = null;
		}catch( MQException e ) {
			logger.debug( CLASS_NAME + METHOD_NAME , e);
		}
	}


//	Helper method to remove a channel.	
	public static boolean removeChannel( final PCFMessageAgent agent, final String channelName )
	{
		final String METHOD_NAME = "removeChannel ";
		
		boolean channelRemoved = false;
		final PCFMessage	request =
			new PCFMessage(MQCMD_DELETE_CHANNEL );
		request.addParameter(MQCACH_CHANNEL_NAME, channelName);	
		try	{
			final PCFMessage[] responses = agent.send(request);
			if (responses[0].getCompCode() == MQCC_OK)	{
				channelRemoved = true;
				logger.debug( CLASS_NAME + METHOD_NAME +	"Removed " + channelName + " successfuly.");
			}
		}catch (PCFException pcfEx) {
			// Every PCF error, including a channel that does not exist, ends here and leaves the
			// result false.
			logger.debug( CLASS_NAME + METHOD_NAME +	"PCF Exception not handled !!" + pcfEx.reasonCode);
		}catch (MQException mqe) {	
			processMQException(mqe,"Channel",channelName);
		}catch (IOException e) {
			logger.error( CLASS_NAME + METHOD_NAME +	"An error occured sending or processing an MQ PCF command." );
			logger.debug( CLASS_NAME + METHOD_NAME ,e);
		}
		return channelRemoved;
	}

	
	/**
	 * Helper method, to retturn the remote queue manager name, by starts a
	 * channel which is not started.
	 * @param host
	 * @param port
	 * @param channel
	 * @param senderChannel
	 * @return
	 */
	public static String getInActiveRemoteQueueManagerChannel(final String host, 
			final int port, final String channel, final String senderChannel )
	{	
		final String METHOD_NAME = "getInActiveRemoteQueueManagerChannel ";
		
		String remoteQmgrName = null;

		PCFMessageAgent agent = null; 
		agent = PCFAgentConnect.createPCFMessageAgentForLocalQM(host, 
					port, channel );
		// The result of startChannel is not checked; a failed start shows up only as a null name
		// from the status inquiry.
		startChannel(agent, senderChannel);
		//wait, channel takes some time to start
		try	{
			// A one second pause gives the started channel time to reach a state where its status
			// reports the remote queue manager; the wait length is not checked against the channel
			// state, so a slow start can still yield null.
			Thread.sleep(1000);
		}catch (Exception e){}
	
		remoteQmgrName =  getChannelRemoteQmgrName(agent, senderChannel);	
		// The channel is stopped and the agent closed even when no name was found, so this method
		// leaves the channel in the stopped state it assumes it started from.
		stopChannel(agent, senderChannel);
		closePCFMessageAgent(agent);
		return remoteQmgrName;	
	}

	
	public static String getChannelStringProperty(final PCFMessageAgent agent,
			final String senderChannelName, final int parameter)
	{
		
		final String METHOD_NAME = "getChannelStringProperty ";

		String paramValue = null;
		try{
			final PCFMessage pcfCmd = 
				new PCFMessage(MQCMD_INQUIRE_CHANNEL);
			pcfCmd.addParameter(MQCACH_CHANNEL_NAME, senderChannelName);
			pcfCmd.addParameter(MQIACH_CHANNEL_TYPE, MQCHT_SENDER);
			PCFMessage[] responses = agent.send(pcfCmd);		
			// Only the first response is read; the wanted parameter id must be a string attribute
			// of a sender channel or the read fails.
			paramValue =  responses[0].getStringParameterValue(parameter).trim();
		}catch (MQException ex) {
			processMQException(ex, "Channel", senderChannelName);
		}catch (IOException e) {
			logger.error( CLASS_NAME + METHOD_NAME +	"An error occured sending or processing an MQ PCF command." );
			logger.debug( CLASS_NAME + METHOD_NAME ,e);
		}
		return paramValue;
	}
	
	/**
	 * Helper method which returns the remote Queue manger name
	 * from a channel name.
	 * @param host - host
	 * @param port - port
	 * @param channel - Channel Name.
	 * @param senderChannel - Remote Queue Manager' sender channel in the local queue manager.
	 * @return Remote queue manger name.
	 */
	public static String getRemoteQueueManagerChannel(final String host, 
			final int port, final String channel, final String senderChannel )
	{	
		final String METHOD_NAME = "getRemoteQueueManagerChannel ";
		
		String remoteQmgrName = null;
		PCFMessageAgent agent = null; 
		agent = PCFAgentConnect.createPCFMessageAgentForLocalQM(host, 
					port, channel );
		// No channel is started here, so a name is only found if the sender channel is already
		// running.
		remoteQmgrName =  getChannelRemoteQmgrName(agent, senderChannel);	
		closePCFMessageAgent(agent);
		return remoteQmgrName;
	}

	
	//Helper method, to retrieve the remote queue manager name of a channel.
	public static String getChannelRemoteQmgrName(final PCFMessageAgent agent,
			final String channel)
	{
	
		final String METHOD_NAME = "getChannelRemoteQmgrName ";
		
		String remoteQmgrName  = null;
		try	{
			final PCFMessage request = 
				new PCFMessage(MQCMD_INQUIRE_CHANNEL_STATUS);
			request.addParameter(MQCACH_CHANNEL_NAME, channel);
			request.addParameter(MQIACH_CHANNEL_INSTANCE_TYPE, MQOT_CURRENT_CHANNEL);
			// The attribute list does not name MQCA_REMOTE_Q_MGR_NAME, so reading it below relies
			// on the queue manager returning it with the current-channel status.
			final int[] attrs = {MQCACH_CHANNEL_NAME, MQIACH_CHANNEL_STATUS};
			request.addParameter(MQIACH_CHANNEL_INSTANCE_ATTRS, attrs);	
			final PCFMessage[] responses = agent.send(request);
			for (int i=0; i< responses.length;i++)	{
				// Only the last response's remote queue manager name survives the loop; with no
				// responses, or with an error response, the result stays null.
				remoteQmgrName = responses[i].getStringParameterValue(MQCA_REMOTE_Q_MGR_NAME).trim();
				logger.debug( CLASS_NAME + METHOD_NAME +	"Channel Remote Queue Manager Name "+remoteQmgrName);
			}
		}catch (MQException ex)	{
			processMQException(ex,"Channel",channel);
		}catch (IOException e) {
			logger.error( CLASS_NAME + METHOD_NAME +	"An error occured sending or processing an MQ PCF command." );
			logger.debug( CLASS_NAME + METHOD_NAME ,e);
		}
		return remoteQmgrName	;		
	}
	
	public static String getQueueManagerTransmissionQueueName(final PCFMessageAgent agent )
    {
		final String METHOD_NAME = "getQueueManagerTransmissionQueueName ";
		
		String transnsmissionQueue = null;
	
	try{
	final int[] pcfParmAttrs = { MQCA_DEF_XMIT_Q_NAME };
	final PCFParameter[] pcfParameters = { 
	    new MQCFIL(MQIACF_Q_MGR_ATTRS, pcfParmAttrs)};
	// This overload returns raw MQMessage responses rather than PCFMessage, which is why the
	// header and parameters are parsed by getResponseDetail.
	MQMessage[] responses = agent.send(  MQCMD_INQUIRE_Q_MGR , pcfParameters );

	// The inner catch keeps a parse failure from masking the outer send errors; the queue name
	// stays null in either case.
	try{
		transnsmissionQueue = getResponseDetail(responses, MQCA_DEF_XMIT_Q_NAME);
		// getResponseDetail returns null when no response carries the attribute, so the trim is
		// guarded.
		if (transnsmissionQueue != null)
		transnsmissionQueue = transnsmissionQueue.trim();
	}catch (Exception e){
		logger.debug( CLASS_NAME + METHOD_NAME , e);
	}
	} catch ( PCFException pcfe ) {
	logger.debug( CLASS_NAME + METHOD_NAME +	"PCF error: " + pcfe);	
	} catch ( MQException mqe ) {
	    logger.debug( CLASS_NAME + METHOD_NAME , mqe );
	} catch ( IOException ioe ) {
	    logger.error( CLASS_NAME + METHOD_NAME +	"An error occured sending or processing an MQ PCF command." );
	    logger.debug( CLASS_NAME + METHOD_NAME ,ioe);
	}
	return transnsmissionQueue;
    }
	
	
	public static String getResponseDetail(MQMessage[] responses, int mqpcfParamConstant) throws Exception
    {
	String METHOD_NAME = "getResponseDetail ";
	for ( int i = 0; i < responses.length; i++ ) {
		MQCFH cfh = null;
	    try {
		cfh = new MQCFH( responses[i] );
	    } 
	    catch ( MQException e ) {		
		// The exception is rethrown unchanged, so a malformed header stops the scan of every later
		// response too.
		throw e;
	    }
	    catch ( IOException e ) {
		logger.error( CLASS_NAME + METHOD_NAME +	"An error occured sending or processing an MQ PCF command." );
		throw e;
	    }
	    // Only responses whose header reason is zero are scanned; error responses are skipped, and
	    // if every response is skipped the method returns null.
	    if ( cfh.reason == MQRC_NONE ) {
		// Parameters must be read in sequence with nextParameter, because each call advances the
		// read position in the message; the loop can't stop early before reaching the wanted key.
		for ( int j = 0; j < cfh.parameterCount; j++ ) {
			PCFParameter  p = null;
		    try {
			p = PCFParameter.nextParameter( responses[i] );
		    } 
		    catch ( MQException e ) {
			throw e;
		    }
		    catch ( IOException e ) {
			logger.error( CLASS_NAME + METHOD_NAME +	"An error occured sending or processing an MQ PCF command." );
			throw e;
		    }		    
		    int key = p.getParameter();
		    Integer.valueOf(key);
		    Object value = p.getValue();	       
		    // The first response and parameter whose id matches wins; later matches are ignored.
		    if (key == mqpcfParamConstant) 
		    {
			   // The value is turned into text with toString, so numeric parameters come back as
			   // their decimal string and list parameters as whatever their toString gives.
			   return value.toString();
		    }
		}
	    }
	}
	return null;
    }
	
	
}
