/*
 * Discovers where messages put to a named queue end up, starting from one queue manager and
 * following remote queues across sender or cluster-sender channels to the next queue manager,
 * recording each hop in queue manager value objects held by the shared repository. A packet enters
 * through process, which gathers the server channel list and calls getQueueInfo. getQueueInfo
 * connects through initPCFMessageAgent and inquires the queue. A remote queue leads to
 * getRunningSenderChannelInfo, then getChannelInfo and getClusterChannelInfo as fallbacks, and
 * then mapMessageFlowPath, which calls getQueueInfo again for the next queue manager. The
 * connection, PCF agent, fallback channel and current properties are instance fields shared by all
 * these steps, so closeMQQueueManager must run before each new connection.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.pcf.CMQC;
import com.ibm.mq.pcf.CMQCFC;
import com.ibm.mq.pcf.CMQXC;
import com.ibm.mq.pcf.PCFException;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.configuration.MQDiscoveryConfig;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.configuration.MQObjectConfigUtil;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.configuration.PCFAgentConnect;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery.MQDiscovery;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.utility.QMDiscoverUtil;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.TraceProperties;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.QueuePacket;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Discovers the queue manager properties.
 */
public final class QMDiscovery 
	implements MQDiscovery<QueuePacket, Boolean> {
	private static Logger logger = Logger.getLogger(MQObjectConfigUtil.class);
	private static final String CLASS_NAME = "QMDiscovery.";

	/**
	 * PCF agent bound to mqQueueManager. It is created by initPCFMessageAgent, used by every
	 * inquiry method, and set back to null by closeMQQueueManager.
	 */
	private PCFMessageAgent agent        = null;

	/**
	 * Properties of the queue manager currently being discovered, fetched from the repository in
	 * getQueueInfo and replaced when discovery moves to the next queue manager; queue and channel
	 * results are written into it.
	 */
	private MQQueueManagerVO qmProperties;
	/** Singleton instance of the MQQueueManagerRepository */
	private MQQueueManagerRepository queueManagerRepository;
	
	/**
	 * Connection for the current hop. While it is non-null, initPCFMessageAgent does not
	 * reconnect, so it has to be cleared with closeMQQueueManager before another queue manager is
	 * discovered.
	 */
	private MQQueueManager mqQueueManager;

	/**
	 * Channel picked by the fallback logic of instantiateMQQueueManager; it stays null when a
	 * non-null caller channel connects on the first try. closeMQQueueManager does not clear it, so
	 * a value set on one hop is still seen by later getQueueInfo calls.
	 */
	private String channelName = null; 
	/**
	 * Queue manager CCSID read after connecting when the caller passed -1; -1 here means not yet
	 * known.
	 */
	private int qm_ccsid = -1;
	/** The MQ Monitor agent id; <code>MQMonitor-<AGENTID></code>. **/
	private static final String mqMonitorAgentName = "MQMonitor-" + TraceProperties.MQ_MONITOR_AGENT_ID_VALUE;

	/**
	 * Constructor
	 */
	public QMDiscovery(){
		// The repository is a shared singleton, so queue manager properties recorded here are
		// visible to RemoteQMDiscovery and later discoveries.
		queueManagerRepository = MQQueueManagerRepository.getInstance();
	}
	
	/**
	 * Sets the static MQEnvironment fields, which are global to the JVM; connections in this class
	 * pass their settings through a Hashtable instead.
	 */
	private void initMQConnParameters(String hostName, int port, String channel){
		MQException.log = null;
		MQEnvironment.hostname = hostName;
		MQEnvironment.channel = channel;
		MQEnvironment.port = port;
	}
	
	/**
	 * Returns an empty string unless a connected queue manager is held; otherwise it asks for the
	 * name and command level in one inquire and returns the trimmed name.
	 */
	private String getQueueManagerName(){
		final String METHOD_NAME = "getQueueManagerName ";
		String qmgrName = "";
		if(mqQueueManager != null && mqQueueManager.isConnected()){
			final int MQCA_Q_MGR_NAME = 2015;//MQC.MQCA_Q_MGR_NAME 2015 Queue Manager Name
			final int MQCA_Q_MGR_NAME_LENGTH = 48;
			final int MQIA_COMMAND_LEVEL = 31; // Command Level
			
			// One character selector and one integer selector, so intAttrs holds one int and
			// charAttrs holds the 48 bytes of the name.
			int[] selectors = new int[2];
			int[] intAttrs = new int[1];
			byte[] charAttrs = new byte[MQCA_Q_MGR_NAME_LENGTH];
			
			
			selectors[0] = MQCA_Q_MGR_NAME;
			selectors[1] = MQIA_COMMAND_LEVEL;
					
			try{
				mqQueueManager.inquire(selectors, intAttrs, charAttrs);
			}catch(MQException ex){
				logger.debug(CLASS_NAME+METHOD_NAME+ "Error occured while getting qmgr attributes : Completion code "+ex.completionCode+" Reason code "+ex.reasonCode);
			}
			// If the inquire failed, the buffer is still all zero bytes; trim strips those as well
			// as the blank padding, so the result is an empty string.
			qmgrName = new String(charAttrs, 0, MQCA_Q_MGR_NAME_LENGTH);
			if(qmgrName != null)
				qmgrName = qmgrName.trim();
		}
		return qmgrName;
	}
	
	/**
	 * Creates a instance of MQQueueManager for the give Host , port, channel names.
	 * @param hostName Host Name
	 * @param portNumber port number
	 * @param channel Channel name
	 * @param characterSet  Character Set
	 * @param cipher Cipher spec name
	 * @param ssl FIPS value
	 * @param channels server channels to try when the given channel fails
	 * @return instance of MQQueueManager
	 * @throws MQException MQException
	 */
	private MQQueueManager instantiateMQQueueManager(String hostName,int portNumber,String channel,
			  int characterSet, String cipher, String ssl, String[] channels) throws MQException {
		final String METHOD_NAME = "instantiateMQQueueManager ";
		
		// Connection attempts go in this order: the given channel, or SYSTEM.AUTO.SVRCONN when it
		// is null; then channels[1] onward, skipping SYSTEM.DEF.SVRCONN; then SYSTEM.DEF.SVRCONN
		// last. For example, with channels {A, SYSTEM.DEF.SVRCONN, B}, a failing given channel
		// leads to B, and then to SYSTEM.DEF.SVRCONN if B also fails. Index 0 is never tried by
		// the loop.
		MQQueueManager mqQueueManager = null;
		Hashtable connectProperties = new Hashtable();  
		connectProperties.put ("hostname",hostName);
		connectProperties.put ("port",new Integer(portNumber));
		if(null != channel)
			connectProperties.put ("channel", channel);
		else{
			connectProperties.put ("channel", "SYSTEM.AUTO.SVRCONN");
			channel = "SYSTEM.AUTO.SVRCONN";
			channelName = channel;
		}
		connectProperties.put ("transport", "MQSeries Client");
		// A value of -1 leaves the CCSID key out, so the client default applies.
		if(characterSet != -1)
			connectProperties.put("CCSID", new Integer(characterSet));
		try{
			// The queue manager name is empty, so the connection goes to whatever queue manager
			// the host, port and channel reach.
			mqQueueManager = new MQQueueManager("",connectProperties);
		}catch(MQException ex){
			StringBuilder sb = new StringBuilder();
			sb.append(" hostName: ").append(hostName).append(" port: ").append(portNumber);
			logger.debug(CLASS_NAME+METHOD_NAME+"Not able to create queue manager connection for discovery using "+sb.toString() +" channel: "+channel+". Will try with another channel. " +ex.getMessage());
		    logger.debug(ex);
			// Only lists with more than one entry are tried, because the loop starts at index 1.
			if(null != channels && channels.length > 1){
				//try with different available channel than SYSTEM.DEF.SVRCONN
				int i =1;
				while(mqQueueManager == null && (i < channels.length)){
					if(channels[i].equals("SYSTEM.DEF.SVRCONN")){
						i++;
						continue;
					}
					// Only the channel key is replaced, so host, port, transport and CCSID carry
					// over to each retry.
					connectProperties.put ("channel", channels[i]);
					try{
						mqQueueManager = new MQQueueManager("",connectProperties);
						if(mqQueueManager == null)
					  {
							logger.error(CLASS_NAME+METHOD_NAME+"Not able to create queue manager connection for discovery using "+sb.toString() +" using different default channel: "+channels[i]+". " );
						}else{
							channel = channels[i];
							// Recording the working channel lets getQueueInfo reuse it as the key
							// for the repository lookup.
							channelName = channel;
							logger.info(CLASS_NAME+METHOD_NAME+"Successful connection to queue manager for discovery using "+sb.toString() +" channel: "+channel);
							break;
						}
					}catch(MQException me){
						logger.debug(CLASS_NAME+METHOD_NAME+"Not able to create queue manager connection for discovery using different channel "+sb.toString() +" channel: "+channels[i]+". "+me.getMessage());
						logger.debug(me);
					}
					i++;
				}
			}
			if(mqQueueManager == null) // try with SYSTEM.DEF.SVRCONN
			{
				connectProperties.put ("channel", "SYSTEM.DEF.SVRCONN");
				// channelName is set before this attempt, so it names SYSTEM.DEF.SVRCONN even if
				// this last try fails.
				channelName = "SYSTEM.DEF.SVRCONN";
				try{
					mqQueueManager = new MQQueueManager("",connectProperties);
					if(mqQueueManager == null)
					  {
						logger.error(CLASS_NAME+METHOD_NAME+"Not able to create queue manager connection for discovery using "+sb.toString() +" using different default channel: "+"SYSTEM.DEF.SVRCONN"+". will update the queue manager properties in MQDiscovery.properties. " +
								"Connection is important for further discovery");						
					}else{
						channel = "SYSTEM.DEF.SVRCONN";
						logger.info(CLASS_NAME+METHOD_NAME+"Successful connection to queue manager for discovery using "+sb.toString() +" channel: "+ channel);
					}
				}catch(MQException me){
				    logger.debug(CLASS_NAME+METHOD_NAME+"Not able to create queue manager connection for discovery using different channel "+sb.toString() +" channel: "+"SYSTEM.DEF.SVRCONN"+". "+me.getMessage());
					logger.debug(CLASS_NAME+METHOD_NAME, me);
				}
			}
		}
		// Null when every attempt failed; connection failures are only logged at debug level and
		// are not rethrown.
		return mqQueueManager;
	}

	/**
	 * Creates a instance of PCFMessageAgent for the given Host queue manager 
	 * @param mqQueueManager MQQueueManager
	 * @return agent instance of PCFMessageAgent
	 * @throws MQException MQException
	 */
	private PCFMessageAgent instantiatePCFMessageAgent(MQQueueManager mqQueueManager)  throws MQException{

		PCFMessageAgent agent = null;
		agent = new PCFMessageAgent(); 
		// The agent takes the queue manager's character set before connecting, so PCF strings are
		// encoded in the CCSID the queue manager uses.
		agent.setCharacterSet(mqQueueManager.getCharacterSet());
		agent.connect(mqQueueManager);
		return agent;

	}
	
	/**
	 * Connects only when no connection is held. With an existing connection it does nothing and
	 * returns false, which sends getQueueInfo into its repository-only branch.
	 */
	private boolean initPCFMessageAgent(String hostname,int port,String channelName,int ccsid, String[] serverChannels){

		boolean initAgent = false;
		try{
			if(mqQueueManager == null)
			{
				mqQueueManager = instantiateMQQueueManager(hostname,port,  channelName, ccsid, "disable", "disable",serverChannels);
				// When the caller gave no CCSID (-1), the value reported by the queue manager is
				// stored for getQueueInfo to use.
				if(ccsid == -1 && null != mqQueueManager)// get the value from QM
					qm_ccsid = mqQueueManager.getCharacterSet();
				if(null != mqQueueManager){
					agent = instantiatePCFMessageAgent(mqQueueManager);
					initAgent = true;
				}
				
			}
		}catch(MQException e){
			// If the agent cannot connect, mqQueueManager stays set, so later calls skip
			// connecting until closeMQQueueManager runs.
			logger.debug(e);
			initAgent = false;
		}
			return initAgent;
		
	}
	
	/**
	 * Retrieves the properties for the given <code>queueName</code> and assign them to QMProperties .
	 * @param hostName
	 * @param port
	 * @param channelName
	 * @param qmName
	 * @param ccsid 
	 * @param queueName
	 * @param serverChannels
	 */
	public boolean getQueueInfo(String hostName, int port, String channelName, String qmName, int ccsid, 
			String queueName, String[] serverChannels){
		final String METHOD_NAME = "getQueueInfo ";
		
		// Every return in this method yields true, so callers cannot tell from the result whether
		// discovery succeeded.
		if(initPCFMessageAgent(hostName, port, channelName, ccsid, serverChannels )){
			// Replaces the caller's channel with the one that actually connected, so repository
			// entries and later hops use a working channel.
			if(null != this.channelName)
				channelName = this.channelName; //update the connection channel for reusing
			if(ccsid == -1)
				ccsid = qm_ccsid;
			// A null result means there is nothing to record the queue into, so discovery stops at
			// this hop.
			qmProperties = queueManagerRepository.getQMPropeties(hostName, port, channelName, qmName, ccsid, serverChannels);
			if(null == qmProperties)
				return true;
			try {
				// MQQT_ALL asks for queues of every type. Responses are matched against queueName
				// after trimming the blank padding, so only an exact name match is handled.
				PCFMessage request = new PCFMessage(
						CMQCFC.MQCMD_INQUIRE_Q);
				request.addParameter(CMQC.MQCA_Q_NAME,
						queueName);
				request.addParameter(CMQC.MQIA_Q_TYPE,
						CMQC.MQQT_ALL);
	
				PCFMessage[] responses = agent.send(request);
				for (int j = 0; j < responses.length; j++) {
					String qName = responses[j].getStringParameterValue(CMQC.MQCA_Q_NAME);
					int qtype = responses[j]
							.getIntParameterValue(CMQC.MQIA_Q_TYPE);
					// Remote queue: its target name, remote queue manager and transmission queue
					// are recorded. An empty transmission queue falls back to the one configured
					// for the queue manager through MQObjectConfigUtil.
					if(qtype == CMQC.MQQT_REMOTE && qName.trim().equals(queueName)){
						String remoteQueueName =responses[j].getStringParameterValue(CMQC.MQCA_REMOTE_Q_NAME).trim() ;
						String transmissionQueueName = responses[j].getStringParameterValue(CMQC.MQCA_XMIT_Q_NAME).trim() ;
						if(transmissionQueueName == null || transmissionQueueName.trim().length() == 0)
							transmissionQueueName = MQObjectConfigUtil.getQueueManagerTransmissionQueueName(agent);
						String remoteQueueManagerName = responses[j].getStringParameterValue(CMQC.MQCA_REMOTE_Q_MGR_NAME).trim() ;
						MQQueueVO queueProperties = new MQQueueVO(qName, remoteQueueName, qtype, 
								remoteQueueManagerName, transmissionQueueName);
						qmProperties.setQueueProperties(queueProperties);
						
						//find out if remote queueManager is in cluster with local queue manager.
						String clusterName = MQObjectConfigUtil.getQueueManagerInCluster(hostName, port, channelName, qmName, remoteQueueManagerName);
						if(null != clusterName){
							//remote queue manager is in cluster: look up its server channels and CCSID
							int remoteCCSID = -1;
							RemoteQMDiscovery qmDiscover = new RemoteQMDiscovery(qmProperties, queueManagerRepository);
							String serverChannelsName[] = null;
							if(qmDiscover.initPCFMessageAgent(queueProperties.getRemoteQueueManager()))
							{
								serverChannelsName = qmDiscover.getRemoteQueueManagerServerChannels();
								if(null != serverChannelsName && serverChannelsName.length > 0)
									channelName = serverChannelsName[0];
								remoteCCSID = qmDiscover.getQueueManagerCCSID();
								qmDiscover.closeMQQueueManager();
							}
						}
														
						//Get the sender channel
					    getRunningSenderChannelInfo(queueProperties,channelName,clusterName);
					    return true;
						
					}else if(qtype == CMQC.MQQT_LOCAL && qName.trim().equals(queueName)){
						// A local queue is the end of the path, so no remote name, remote queue
						// manager or transmission queue is recorded.
						MQQueueVO queueProperties = new MQQueueVO(qName, null, qtype, 
								null, null);
						qmProperties.setQueueProperties(queueProperties);
						return true;
					}

				}
			} catch (PCFException pcfe) {
				// Inquiry errors, such as an unknown queue, are only logged; qmProperties keeps
				// whatever was set so far and the method still returns true.
				logger.debug(CLASS_NAME+METHOD_NAME, pcfe);
			} catch (MQException mqe){
				logger.debug(CLASS_NAME+METHOD_NAME, mqe);
			} catch (IOException e) {
				logger.debug(e);
			}
		}else {		
			// Without a connection the queue manager is still looked up in the repository with the
			// caller's values, so an entry exists for it.
			qmProperties = queueManagerRepository.getQMPropeties(hostName, port, channelName, qmName, ccsid, serverChannels);
		}

		return true;
	}

	/**
	 * Retrieve the information for the given <code>channelName</code>.
	 * @param channelName
	 * @param qProp 
	 */
	public void getRunningSenderChannelInfo(MQQueueVO qProp,String channelName, String clusterName) {
		final String METHOD_NAME = "getRunningSenderChannelInfo ";
		boolean channelActive = false;
		

		try {
			// Asks for the status of current instances of all channels. A sender channel matches
			// when its transmission queue equals the queue's; its connection name is then read
			// from the channel definition.
			PCFMessage request = new PCFMessage(CMQCFC.MQCMD_INQUIRE_CHANNEL_STATUS);
			request.addParameter(CMQCFC.MQCACH_CHANNEL_NAME, "*");
			request.addParameter(CMQCFC.MQIACH_CHANNEL_INSTANCE_TYPE,CMQC.MQOT_CURRENT_CHANNEL);
			int[] attrs = {CMQCFC.MQCACH_CHANNEL_NAME,CMQCFC.MQIACH_CHANNEL_STATUS, CMQCFC.MQIACH_CHANNEL_TYPE};
			
			request.addParameter(CMQCFC.MQIACH_CHANNEL_INSTANCE_ATTRS, attrs);
	
			PCFMessage[] responses = agent.send(request);
			MQChannelVO channelProperties = null;
			for (int j = 0; j < responses.length; j++) {
				int channeltype = responses[j].getIntParameterValue(CMQCFC.MQIACH_CHANNEL_TYPE);

				if(channeltype == CMQXC.MQCHT_SENDER){ // sender channel

					String transmissionQueue = responses[j].getStringParameterValue(CMQCFC.MQCACH_XMIT_Q_NAME).trim();
					if(qProp.getTransmissionQueue().equals(transmissionQueue)){
						String senderChannel = responses[j].getStringParameterValue(CMQCFC.MQCACH_CHANNEL_NAME).trim();
						String connectionName = MQObjectConfigUtil.getChannelStringProperty(agent, senderChannel, CMQCFC.MQCACH_CONNECTION_NAME);
						String hostName = QMDiscoverUtil.getHostConnName(connectionName);
						// A connection name that resolves to localhost refers to the machine of
						// the current queue manager, so that queue manager's host is used instead.
						if(hostName.equals("localhost")){
							hostName = qmProperties.getHostName();
						}
						int port = QMDiscoverUtil.getPortConn(connectionName);
						// The sender channel is accepted only if the queue manager it leads to is
						// the queue's remote queue manager; the first such channel is recorded and
						// followed.
						String tempRemoteQMName = MQObjectConfigUtil.getRemoteQueueManagerChannel(qmProperties.getHostName(), qmProperties.getPort(), qmProperties.getChannel(),senderChannel);
						if(null != tempRemoteQMName && tempRemoteQMName.equals(qProp.getRemoteQueueManager())){
							channelProperties = new MQChannelVO(senderChannel,CMQXC.MQCHT_SENDER,transmissionQueue,connectionName);
							qmProperties.setChannelProperties(channelProperties);
							mapMessageFlowPath(hostName, port, qProp, qmProperties, senderChannel,clusterName);
							channelActive = true;
							break;
						}

					}

				}
			}
		} catch (PCFException pcfe) {
			logger.debug(CLASS_NAME+METHOD_NAME, pcfe);
		} catch (MQException mqe){
			logger.debug(mqe);
		}catch (IOException ioe) {
			logger.debug(ioe);
		}
		// When no running sender matched, including after any inquiry error, the defined channels
		// are searched instead.
		if(!channelActive)
			getChannelInfo(qProp,channelName, clusterName);

	}

	/**
	 * Retrieve the information for the given <code>channelName</code>.
	 * @param channelName
	 * @param qProp 
	 */
	public void getChannelInfo(MQQueueVO qProp,String channelName, String clusterName) {

		final String METHOD_NAME = "getChannelInfo ";

		try {
			// Searches defined sender channels rather than running ones. It counts channels whose
			// transmission queue matches and keeps the last match.
			PCFMessage request = new PCFMessage(CMQCFC.MQCMD_INQUIRE_CHANNEL);
			request.addParameter(CMQCFC.MQCACH_CHANNEL_NAME, "*");
			request.addParameter(CMQCFC.MQIACH_CHANNEL_TYPE, CMQXC.MQCHT_SENDER); // sender channel
	
			PCFMessage[] responses = agent.send(request);
			MQChannelVO channelProperties = null;
			int transmissionQueueCount = 0;
			String senderChannel = null;
			String hostName = null;
			int port = -1;
			String connectionName = null;
			int channeltype = -1;
			String transmissionQueue =null;
			for (int j = 0; j < responses.length; j++) {
				channeltype = responses[j].getIntParameterValue(CMQCFC.MQIACH_CHANNEL_TYPE);

				if(channeltype == CMQXC.MQCHT_SENDER){ // sender channel
					transmissionQueue = responses[j].getStringParameterValue(CMQCFC.MQCACH_XMIT_Q_NAME).trim();
					if(qProp.getTransmissionQueue().equals(transmissionQueue)){
						senderChannel = responses[j].getStringParameterValue(CMQCFC.MQCACH_CHANNEL_NAME).trim();
						connectionName = responses[j].getStringParameterValue(CMQCFC.MQCACH_CONNECTION_NAME).trim();
						hostName = QMDiscoverUtil.getHostConnName(connectionName);
						if(hostName.equals("localhost")){
							hostName = qmProperties.getHostName();
						}
						port = QMDiscoverUtil.getPortConn(connectionName);
						transmissionQueueCount++;
						channelProperties = new MQChannelVO(senderChannel,channeltype,transmissionQueue,connectionName);


					}

				}
			}
			// With a cluster and exactly one matching sender, that channel is followed; with a
			// cluster otherwise, cluster-sender channels are searched; without a cluster and with
			// exactly one match, the channel is recorded but not followed. For example, two
			// senders on the same transmission queue give a count of 2, so nothing is recorded
			// unless the remote queue manager is clustered.
			if(null != clusterName && null != hostName && port != -1 && transmissionQueueCount == 1){
				//found one transmission queue
				qmProperties.setChannelProperties(channelProperties);
				mapMessageFlowPath(hostName, port, qProp,qmProperties, senderChannel, clusterName);
			}else if(null != clusterName){
				// remote queue manager is in Cluster
				//First find out the cluster channel get qmgr VM
				getClusterChannelInfo(qProp,channelName, clusterName);
				
			}else if(null != hostName && port != -1 && transmissionQueueCount == 1){
				//found one transmission queue
				qmProperties.setChannelProperties(channelProperties);
				String remoteQueueManagerName =qProp.getRemoteQueueManager() ;
				String remoteQueueName = qProp.getRemoteQueueName();
				// The next queue manager is only registered with host, port and name, using a null
				// channel and -1 for the CCSID; the connection is then closed.
				qmProperties = queueManagerRepository.getQMPropeties(hostName, port, null, remoteQueueManagerName,-1, null);
				closeMQQueueManager();
				
			}
		} catch (PCFException pcfEx) {
			// These reason codes are only logged; the method ends without recording a channel.
			switch (pcfEx.reasonCode) {
			case CMQCFC.MQRCCF_CHL_STATUS_NOT_FOUND:
				logger.debug(CLASS_NAME+METHOD_NAME+"Channels status not found.");
				break;
			case CMQCFC.MQRCCF_CHANNEL_IN_USE:
				logger.debug(CLASS_NAME+METHOD_NAME+"Channel "+ channelName +" running.");
				break;
			default:
				logger.debug(CLASS_NAME+METHOD_NAME+"PCF Exception not handled."+pcfEx.reasonCode);
				break;
			}
		} catch (MQException e) {
			logger.debug(CLASS_NAME+METHOD_NAME+"Expected exception"+e.reasonCode);
		}catch(IOException e){
			logger.debug(e);
		}
	}


	/**
	 * Retrieve the information for the given <code>channelName</code>.
	 * @param channelName
	 * @param qProp 
	 */
	public void getClusterChannelInfo(MQQueueVO qProp,String channelName, String clusterRepositoryName) {

		final String METHOD_NAME = "getClusterChannelInfo ";

		try {
			// Asks only for connection name and cluster name on cluster-sender channels, in
			// addition to the name and type that the responses carry.
			int[] attrs = {CMQCFC.MQCACH_CONNECTION_NAME, CMQC.MQCA_CLUSTER_NAME };
			PCFMessage request = new PCFMessage(CMQCFC.MQCMD_INQUIRE_CHANNEL);
			request.addParameter(CMQCFC.MQCACH_CHANNEL_NAME, "*");
			request.addParameter(CMQCFC.MQIACH_CHANNEL_TYPE, CMQXC.MQCHT_CLUSSDR); // cluster sender channel
			request.addParameter(CMQCFC.MQIACF_CHANNEL_ATTRS, attrs);
			
			
	
			PCFMessage[] responses = agent.send(request);
			MQChannelVO channelProperties = null;
			int transmissionQueueCount = 0;
			String senderChannel = null;
			String clusterName = null;
			String hostName = null;
			int port = -1;
			String connectionName = null;
			int channeltype = -1;
			// Taken before the loop because mapMessageFlowPath, through getQueueInfo, replaces the
			// qmProperties field. Every matching channel is therefore still recorded on the queue
			// manager where the search began.
			MQQueueManagerVO currentQMProperties = qmProperties;
			for (int j = 0; j < responses.length; j++) {
				channeltype = responses[j].getIntParameterValue(CMQCFC.MQIACH_CHANNEL_TYPE);

				if(channeltype == CMQXC.MQCHT_CLUSSDR){ // cluster sender channel
					clusterName = responses[j].getStringParameterValue(CMQC.MQCA_CLUSTER_NAME).trim();
					// Unlike getChannelInfo, there is no count check here: each cluster-sender in
					// the named cluster is recorded and followed in turn.
					if(null != clusterRepositoryName && clusterName.equals(clusterRepositoryName)){
						senderChannel = responses[j].getStringParameterValue(CMQCFC.MQCACH_CHANNEL_NAME).trim();
						connectionName = responses[j].getStringParameterValue(CMQCFC.MQCACH_CONNECTION_NAME).trim();
						hostName = QMDiscoverUtil.getHostConnName(connectionName);
						if(hostName.equals("localhost")){
							hostName = currentQMProperties.getHostName();
						}
						port = QMDiscoverUtil.getPortConn(connectionName);
						transmissionQueueCount++;
						channelProperties = new MQChannelVO(senderChannel,channeltype,null,connectionName);
						currentQMProperties.setChannelProperties(channelProperties);
						mapMessageFlowPath(hostName, port, qProp, currentQMProperties, senderChannel, clusterRepositoryName);
					}

				}
			}
		} catch (PCFException pcfEx) {
			switch (pcfEx.reasonCode) {
			case CMQCFC.MQRCCF_CHL_STATUS_NOT_FOUND:
				logger.debug(CLASS_NAME+METHOD_NAME+"Channels status not found.");
				break;
			case CMQCFC.MQRCCF_CHANNEL_IN_USE:
				logger.debug(CLASS_NAME+METHOD_NAME+channelName +" running.");
				break;
			default:
				logger.debug(CLASS_NAME+METHOD_NAME+"PCF Exception not handled."+pcfEx.reasonCode);
				break;
			}
		} catch (MQException e) {
			logger.debug(CLASS_NAME+METHOD_NAME+"Expected exception"+e.reasonCode);
		}catch(IOException e){
			logger.debug(e);
		}
	}


	/**
	 * @param hostName
	 * @param port
	 * @param qProp
	 * @param qmProperties
	 * @param senderChannel
	 * @param clusterName
	 */
	private void mapMessageFlowPath(String hostName, int port, MQQueueVO qProp,
			MQQueueManagerVO qmProperties, String senderChannel,String clusterName) {
		String remoteQueueManagerName =qProp.getRemoteQueueManager() ;
		String remoteQueueName = qProp.getRemoteQueueName();
		
		// Decides whether the next queue manager can be reached. Clustered queue managers count as
		// reachable; otherwise createMQConfigObjectsBySAAQ is asked to set up the needed objects
		// from the remote queue manager, transmission queue and sender channel.
		MQDiscoveryConfig ceateMQConfig = MQDiscoveryConfig.getInstance();
		boolean mqConfig = false;
		if(null != clusterName && clusterName.length() > 0){
			mqConfig = true;
		}else{
			mqConfig	= ceateMQConfig.createMQConfigObjectsBySAAQ(remoteQueueManagerName,qProp.getTransmissionQueue(),senderChannel,qmProperties);
		}
		//find out the connection name , 
		String channelName = null;
		int remoteQMCCSID = -1;
		// Reachable path: the remote queue manager's server channels and CCSID are fetched, then
		// the current connection is closed so that getQueueInfo can connect anew. For example,
		// from QMGR1 with remote queue QMGR1.QMGR2.REMOTEQ, the next call is getQueueInfo for
		// QMGR2 using the host and port taken from the sender's connection name.
		if(mqConfig && hostName != null){
			RemoteQMDiscovery remoteQMDiscovery = new RemoteQMDiscovery(qmProperties, queueManagerRepository);
			String[] channels = null;
			if(remoteQMDiscovery.initPCFMessageAgent(qProp.getRemoteQueueManager())){
				channels = remoteQMDiscovery.getRemoteQueueManagerServerChannels();
				if(null != channels && channels.length > 0)
					channelName = channels[0];
				remoteQMCCSID = remoteQMDiscovery.getQueueManagerCCSID();
				remoteQMDiscovery.closeMQQueueManager();
			}
			closeMQQueueManager();
			ceateMQConfig.removeMQConfigObjects(hostName, port, channelName, qmProperties); //remove connnection
			// Discovery recurses from here, hop by hop, until a local queue is found, a lookup
			// fails or no channel can be followed. A null channelName makes the next connection
			// start with SYSTEM.AUTO.SVRCONN.
			getQueueInfo( hostName,  port,  channelName,  remoteQueueManagerName, remoteQMCCSID,  remoteQueueName, channels); // start discovering
		}else if(hostName != null && port != -1){
			// Unreachable path: the next queue manager is only looked up in the repository with
			// the host, port and name that are known; remoteQMCCSID is still -1 on this path.
			closeMQQueueManager();
			ceateMQConfig.removeMQConfigObjects(hostName, port, channelName, qmProperties); //remove connnection
			qmProperties = queueManagerRepository.getQMPropeties(hostName, port, null, remoteQueueManagerName,remoteQMCCSID, null);
		}
	}

	/**
	 * To get the value for discovery config is created flag.
	 * @return
	 */
	private boolean discoverConfigCreated(String hostName, int port, String remoteQueueManagerName,String remoteQueueName){
		boolean dscvrConfig = false;
		
		
		return dscvrConfig;
	}
	
	/**
	 * closes the PCFMessageAgent and queuemanager.
	 */
	void closeMQQueueManager(){		//To close the connection 
		// The agent is disconnected before the queue manager because it runs over that connection.
		// Each disconnect has its own try so that one failure does not skip the other, and both
		// fields are nulled afterwards so the next initPCFMessageAgent reconnects.
		try{
			if(null != agent){
				agent.disconnect();
			}
		}catch(MQException e){
			logger.debug(e);
		}catch(Exception e){
			logger.debug(e);
		}
		try{
			if(null != mqQueueManager){
				mqQueueManager.disconnect();
			}
		}catch(MQException e){
			logger.debug(e);
		}catch(Exception e){
			logger.debug(e);
		}
		mqQueueManager = null;
		agent = null;
	}
	
	private String getQMTransmissionQueue(String host, int port, String channel){
		
		
		String transmissionQueue = null;

		
		
		return transmissionQueue;
	}
	
	public void printQMProperties(){
		final String METHOD_NAME = "printQMProperties ";
		MQQueueManagerVO vo;
		// Prints the key and CCSID of every queue manager entry in the repository to standard
		// output.
		Map qmReposMap = queueManagerRepository.getConnectedQueueMgrs();

		for(Iterator<String>itr = queueManagerRepository.getConnectedQueueMgrs().keySet().iterator(); itr.hasNext();){

			String qmPropKey = itr.next();
			System.out.println(CLASS_NAME+METHOD_NAME+"Key :"+qmPropKey);

			vo = (MQQueueManagerVO)qmReposMap.get(qmPropKey);
			System.out.println(CLASS_NAME+METHOD_NAME+"CCSID:"+vo.getCcsid());
		}

	}
	
	
	public static void main(String[] args) {
		// Runs one discovery with fixed connection values, CCSID 437 and no server channel list,
		// then prints the elapsed milliseconds and the repository contents.
		QMDiscovery qmDiscover = new QMDiscovery();
		String hostName = "qmhost.example";int port = 1414;String channelName = "SYSTEM.AUTO.SVRCONN";
		String qmName = "QMGR1"; String queueName = "QMGR1.QMGR2.REMOTEQ" ;
		String remoteQMName  = "QMGR2";
		
		String[] channels = null;
		long startTime = System.currentTimeMillis();
		qmDiscover.getQueueInfo(hostName, port, channelName, qmName, 437, queueName,channels);
		long endTime = System.currentTimeMillis();
		long executionTime = endTime - startTime;
		System.out.println("Process Time : " + executionTime);
		qmDiscover.printQMProperties();
	}

	@Override
	public Boolean process(QueuePacket queuePacket) throws InterruptedException {
		// Returns false only when the queue manager name or the queue name is null; the
		// full-discovery branch always succeeds, because getQueueInfo always returns true.
		boolean success = false;
		String hostName = queuePacket.getHostName();int port = queuePacket.getPort();
		String channelName = queuePacket.getChannelName();
		String qmName = queuePacket.getQMName();String queueName = queuePacket.getQueueName();
		int ccsid = queuePacket.getCcsid();
		// Full discovery needs the channel, port, queue name and queue manager name. The port
		// check treats -1 as not given.
		if(null != channelName && port !=-1 && null != queueName && null != qmName){ // start discovery process as required parameters are available 
			String[] channels = null;
			try{
				// A separate short-lived agent fetches the channel list, which getQueueInfo uses
				// as its fallback list. On failure the list stays null, so only the given channel
				// and the default channels are tried.
				PCFMessageAgent agent = PCFAgentConnect.createPCFMessageAgentForLocalQM(hostName, port, channelName);
				channels = MQObjectConfigUtil.requestChannelDetail(agent);
				agent.disconnect();
			}catch(MQException e){
				logger.debug(e);
			}
			success = getQueueInfo(hostName, port, channelName, qmName, ccsid, queueName,channels);
			// Closing after each packet leaves no connection behind, so the next packet's
			// getQueueInfo connects afresh.
			closeMQQueueManager();
		}else if(null != qmName && null != queueName){
			//Save this entry for further discovery
			queueManagerRepository.putUnDiscoveredQueueMgrs(hostName, port, channelName, qmName, ccsid,queueName);
			success =true;
		}
		if(success)
			return true;
		else
			return false;
	}
}
