package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.configuration;

import com.ibm.mq.MQException;
import com.ibm.mq.pcf.PCFMessageAgent;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.MQQueueManagerVO;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery.MQDiscoveryDataConstants;

/**
 * This class is used create required MQ configuration objects for auto discovery.
 *
 */
public class MQDiscoveryConfig implements MQDiscoveryDataConstants {
	
	private static Logger logger = Logger.getLogger(MQDiscoveryConfig.class);
	
	private static final String CLASS_NAME = "MQDiscoveryConfig.";
	/**
	 * The fields below record objects this instance created, so that removeMQConfigObjects undoes
	 * only those and skips objects that already existed.
	 */
	private String recevierChannel = null;
	private String senderChannel = null;
	private String xmitQueue = null;
	private String queueManagerXmitQueue = null;
	private String[] serverChannels = null;
	private MQDiscoveryConfigCleanup mqDiscoveryConfigCleanup = null; 
	
	//Singleton instance of MQDiscoveryConfig
	private static final MQDiscoveryConfig INSTANCE = new MQDiscoveryConfig();
	
	/**
	 * Default constructor.
	 */
	private MQDiscoveryConfig() {
			
	}
	
	/**
	 * Method to get the instance of mqDiscoveryConfig in post initialization state 
	 * 
	 * @return MQDiscoveryConfig instance
	 */
	public static MQDiscoveryConfig getInstance(){
		return INSTANCE;
	}
	
	/***
	 * @param remoteQMName
	 * @param xmitQName
	 * @param senderChannel
	 * @param qmProp
	 * @return
	 */
	public boolean createMQConfigObjects(String remoteQMName, String xmitQName, String senderChannel, MQQueueManagerVO qmProp){
		
		String METHOD_NAME = "createMQConfigObjects ";
		
		boolean configSucced = false;
		//Set MQ Exception Log to null so that all exceptions does not get logged to stderr
		MQException.log = null;
		
		String hostname = qmProp.getHostName();
		int port = qmProp.getPort();
		String channelName = qmProp.getChannel();
		String queueManagerName = qmProp.getQueueManagerName();
		
		PCFMessageAgent pcfagent = PCFAgentConnect.createPCFMessageAgentForLocalQM( hostname, port, channelName );
		
		// Example: remote QMGR1 and local QMGR7 give "WILY.QMGR1.QMGR7". The same name is used for
		// the local receiver and the remote sender, and that match is what lets the channel pair
		// connect.
		String newChannelName  = "WILY." + remoteQMName+"."+queueManagerName;
		if(newChannelName.length()>20) newChannelName = newChannelName.substring(0, 20);
		if (!MQObjectConfigUtil.checkRecevChannelExits( pcfagent, newChannelName)){
			// The current default transmission queue is saved before changeQMAttribute overwrites
			// it, so cleanup can restore it; it is saved only when the receiver channel is created
			// here.
			queueManagerXmitQueue = MQObjectConfigUtil.getQueueMgrXmitName(pcfagent);
			recevierChannel = newChannelName;
			MQObjectConfigUtil.createRecverChannel(pcfagent, newChannelName);
		}
		MQObjectConfigUtil.changeQMAttribute(pcfagent, xmitQName);
		try {
			pcfagent.disconnect();
		} catch (MQException e) {
			logger.error(CLASS_NAME+METHOD_NAME + "An error in PCF disconnect command.");
			logger.debug(CLASS_NAME+METHOD_NAME, e);
			
		}
			
		// Commands sent through this agent run on the remote queue manager and are routed through
		// the local one.
		PCFMessageAgent agent = PCFAgentConnect.createPCFMessageAgentForRemoteQM( hostname, port, channelName, queueManagerName,remoteQMName);
		
		//Create transmission queue on the remote queue manager
		boolean xmitQCreated = MQObjectConfigUtil.createDiscoveryQueue(agent, queueManagerName);
		
		// The transmission queue on the remote side is named after the local queue manager, and
		// cleanup removes it only when it was created here, not when it existed already.
		xmitQueue = xmitQCreated ? queueManagerName : null;
		
		String connName = null;
		// Example: host "mqhost.example" with port 1420 gives "mqhost.example(1420)", which the
		// remote sender uses to reach the local listener.
		connName = hostname + "(" + port + ")";
		
		if(!MQObjectConfigUtil.verifySenderChannel(agent, newChannelName,queueManagerName, connName )){
			MQObjectConfigUtil.createDiscoveryChannel( agent, newChannelName, queueManagerName, connName);
			this.senderChannel = newChannelName;
		}
		
		//Start sender channel
		configSucced = MQObjectConfigUtil.startChannel(agent, newChannelName);
		
		//Close agent
		PCFAgentConnect.closePCFAgent();
		
		return configSucced;
	}
	
	/***
	 * Method invokes SAAQ utility to create and start MQ sender channel,
	 * in case config is not enabled on TargetQMGR and returns status of that.
	 * 
	 * @param remoteQMName
	 * @param xmitQName
	 * @param senderChannel
	 * @param qmProp
	 * @return
	 */
	public boolean createMQConfigObjectsBySAAQ(String remoteQMName, String xmitQName, String senderChannel, MQQueueManagerVO qmProp){
		
		String METHOD_NAME = "createMQConfigObjectsBySAAQ ";
		
		boolean configSucced = false;
		//Set MQ Exception Log to null so that all exceptions does not get logged to stderr
		MQException.log = null;
		
		String hostname = qmProp.getHostName();
		int port = qmProp.getPort();
		String channelName = qmProp.getChannel();
		String queueManagerName = qmProp.getQueueManagerName();
		
		//If the agent instance is unable to remove the temporary sender channel configuration,
		// enabling this instance for cleanup.
		//Entry will be removed, when the channel configuration is cleaned up.
		mqDiscoveryConfigCleanup = MQDiscoveryConfigCleanup.createInstance(hostname, port, channelName, qmProp);
		
		PCFMessageAgent pcfagent = PCFAgentConnect.createPCFMessageAgentForLocalQM( hostname, port, channelName );
		
		//Channel name length should not be greater than 20 char i.e.; max. length of Channel name
		String newChannelName  = "WILY." + remoteQMName+"."+queueManagerName;
		
		// Channel names are capped at 20 characters. Example: "WILY.QMGR1.QMGR7LONG" is kept as
		// is, while longer names are truncated, so two remote/local pairs sharing a 20-character
		// prefix map to one channel.
		if(newChannelName.length()>20)
		{
			newChannelName=  newChannelName.substring(0, 20);
		}
		
		if (!MQObjectConfigUtil.checkRecevChannelExits( pcfagent, newChannelName)){
			queueManagerXmitQueue = MQObjectConfigUtil.getQueueMgrXmitName(pcfagent);
			recevierChannel = newChannelName;
			MQObjectConfigUtil.createRecverChannel(pcfagent, newChannelName);
		}
		MQObjectConfigUtil.changeQMAttribute(pcfagent, xmitQName);
		try {
			pcfagent.disconnect();
		} catch (MQException e) {
			logger.debug(CLASS_NAME+METHOD_NAME, e);
			
		}
		
		//Create SAAQ instance
		MQSACQUtil putmsgCmdQ = new MQSACQUtil();
		//Open MQ Command queue
		boolean cmdQOpened = putmsgCmdQ.openRemoteCommandQueue(hostname, port, channelName, queueManagerName, remoteQMName);
		//Create TRansmission queue
		boolean xmitQCreated = cmdQOpened && putmsgCmdQ.createDiscoveryTransmissionQueue(queueManagerName, remoteQMName);
		
		// The sender channel is created and started only when the transmission queue it needs was
		// created.
		if ( xmitQCreated ){
			
			xmitQueue = queueManagerName;
			
			String connName = null;
			connName = hostname + "(" + port + ")";
			
			putmsgCmdQ.createDiscoverySenderChannel(newChannelName, queueManagerName, connName, remoteQMName);
			putmsgCmdQ.startDiscoverySenderChannel(newChannelName, remoteQMName);
			
			this.senderChannel = newChannelName;
				
			configSucced = true;
		}
		putmsgCmdQ.closeMQ();
		
		return configSucced;
	}
	
	/***
	 * Method to remove created configuration managed across agent runs
	 * @param hostname
	 * @param port
	 * @param channelName
	 * @param qmProp
	 */
	public void removeMQConfigObjects(String hostname, int port, String channelName, MQQueueManagerVO qmProp){
		
		String sourceHostname = qmProp.getHostName();
		int sourcePort = qmProp.getPort();
		String sourcechannelName = qmProp.getChannel();
		
		PCFMessageAgent pcfagent = null;
		
		// The first block connects with the arguments, the second with qmProp; each block runs
		// only if this instance recorded the matching object.
		if ( null != channelName && null != senderChannel ){
		
			pcfagent = PCFAgentConnect.createPCFMessageAgentForLocalQM(  hostname,  port,  channelName );
				
			MQObjectConfigUtil.stopChannel( pcfagent, senderChannel);
			MQObjectConfigUtil.removeChannel( pcfagent, senderChannel);
			// The channel is stopped and removed before its transmission queue, because a queue
			// still used by a channel cannot be deleted.
			if (null != xmitQueue){	
				MQObjectConfigUtil.removeXmitQueue(pcfagent, xmitQueue );
			}
	
			closePCFMessageAgent( pcfagent );
		}
		
		if (null != recevierChannel){
			
			pcfagent = PCFAgentConnect.createPCFMessageAgentForLocalQM(  sourceHostname, sourcePort,  sourcechannelName );
				
			MQObjectConfigUtil.removeChannel(pcfagent, recevierChannel);
				
			MQObjectConfigUtil.changeQMAttribute(pcfagent, queueManagerXmitQueue);
				
			closePCFMessageAgent( pcfagent );
		}
		// This applies only if createMQConfigObjectsBySAAQ ran on this instance.
		if (null != mqDiscoveryConfigCleanup) mqDiscoveryConfigCleanup.setCleanup(false);
}
	/***
	 * Disconnects the given PCF agent
	 */
	private void closePCFMessageAgent(PCFMessageAgent agent){
		String METHOD_NAME = "closePCFMessageAgent ";
		 
		try {
			agent.disconnect();
			// This clears only the local parameter; the caller's reference is unchanged.
			agent = null;
		} catch (MQException e) {
			logger.debug(CLASS_NAME+METHOD_NAME, e);
		}
		
	}
	
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		String hostName = "mqhost.example";
        int port = 1420;
        String channelName = "SYSTEM.AUTO.SVRCONN";
        String queueManagerName = "QMGR7";
        String remoteQMName = "QMGR1";
        String remoteQueueName = "QMGR6.QMGR7.REMOTEQ";
        String xmitQName = "TRANS";
        String senderChannel = "";
    	
        MQQueueManagerVO qmProp = new MQQueueManagerVO( hostName, port, channelName, remoteQMName, remoteQueueName);

        MQDiscoveryConfig ceateMQConfig = new MQDiscoveryConfig();
        
        ceateMQConfig.createMQConfigObjects(remoteQMName, xmitQName, senderChannel, qmProp);
	}

}
