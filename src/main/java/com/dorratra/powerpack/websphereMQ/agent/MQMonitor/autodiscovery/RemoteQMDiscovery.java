package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.pcf.PCFMessageAgent;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MQConstants;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.configuration.MQObjectConfigUtil;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery.MQDiscoveryDataConstants;

import java.util.Hashtable;

/**
 * Holds at most one queue manager connection and its PCF agent at a time; the init methods reuse
 * them until closeMQQueueManager clears both fields.
 */
public class RemoteQMDiscovery implements MQDiscoveryDataConstants{
	
	//Initialization of logger instance
	private static Logger logger = Logger.getLogger(RemoteQMDiscovery.class);
	//Constant
	private static final String CLASS_NAME = "RemoteQMDiscovery.";
	//Agent handing to Local Queue Manager
	private PCFMessageAgent agent = null;
	//Queue Manager Repository instance
	private MQQueueManagerRepository queueManagerRepository;
	//MQ Queue Manager Instance
	private MQQueueManager mqQueueManager; 
	//Host name of the local queue manager
    private String localQmHostName = "";
    //local port
    private int localQmPort = -1;
    //Channel Name
    private String localQmChannelName = "";
    //Queue Manager Name
    private String localQueueMangerName = "";
    //CCSID Of the QM
    private int characterSet = -1;
    //Ciphers
    private String cipher = "disable";
    // SSL
    private String ssl = "disable";
    
	/**
	 * Constructor
	 * @param qmProp
	 * @param queueManagerRepository
	 */
	public RemoteQMDiscovery(MQQueueManagerVO qmProp, MQQueueManagerRepository queueManagerRepository ){
		//Assign local queue manager's hostname
		localQmHostName = qmProp.getHostName();
		//Assign local queue manager's port
		localQmPort = qmProp.getPort();
		//Assign local queue manager's channel name
		localQmChannelName = qmProp.getChannel();
		//Assign local queue manager's name
		localQueueMangerName = qmProp.getQueueManagerName();
		this.queueManagerRepository =  queueManagerRepository;
	}
	
	/*
	 * Initialize Connect parameters.
	 */
	private void initMQConnParameters(String hostName, int port, String channel){
		
		//Set MQ Exception Log to null so that all exceptions does not get logged to stderr
		MQException.log = null;
		// These are process-wide static fields of MQEnvironment, so setting them affects every
		// client connection in the JVM that does not pass its own properties.
		MQEnvironment.hostname = hostName; 
		MQEnvironment.channel  = channel;
		MQEnvironment.port     = port;
		
	}
	
	/**
	 * Returns the name of the connected queue manager, or an empty string when not connected
	 * @return queue manager name
	 */
	private String getQueueManagerName(){
		
		String METHOD_NAME = "getQueueManagerName ";
		String qmgrName = "";
		
		// Without a live connection the method returns the empty string, never null.
		if ( mqQueueManager != null && mqQueueManager.isConnected() ){
			int MQCA_Q_MGR_NAME = 2015;
			int MQCA_Q_MGR_NAME_LENGTH = 48;
			int MQIA_COMMAND_LEVEL = 31;
			
			// inquire reads character attributes into charAttrs in selector order and integer
			// attributes into intAttrs, so the 48-byte buffer holds just the queue manager name
			// and intAttrs holds the command level.
			int[] selectors = new int[2];
			int[] intAttrs = new int[1];
			byte[] charAttrs = new byte[MQCA_Q_MGR_NAME_LENGTH];
			
			selectors[0] = MQCA_Q_MGR_NAME;
			selectors[1] = MQIA_COMMAND_LEVEL;
			
			try {
				mqQueueManager.inquire(selectors, intAttrs, charAttrs);
			} catch (MQException ex) {
				logger.debug(CLASS_NAME + METHOD_NAME + "Error occured while getting qmgr attributes : Completion code " + ex.completionCode + " Reason code " + ex.reasonCode);
			}
			// This runs even when inquire failed, so a failed inquiry yields a name built from the
			// untouched zero-filled buffer rather than an exception.
			qmgrName = new String(charAttrs, 0, MQCA_Q_MGR_NAME_LENGTH);
			if ( qmgrName != null ){
				qmgrName = qmgrName.trim();
			}
		}
		return qmgrName;
	}
	
	/**
	 * This function instantiate MQQueueManager with local queue manager connect details 
	 * @return MQQueueManager, {@link MQQueueManager}
	 */
	private MQQueueManager instantiateMQQueueManager() throws MQException {
		
		String METHOD_NAME = "instantiateMQQueueManager ";
		
		MQQueueManager mqQueueManager = null;
		
		Hashtable<String,Object> connectProperties =  new Hashtable<String, Object>();
	
		connectProperties.put( "hostname", this.localQmHostName); 
		connectProperties.put( "port", this.localQmPort);
		connectProperties.put( "channel", this.localQmChannelName); 
		connectProperties.put( "transport", "MQSeries Client"); 
		
		// SSL is applied only when ssl is "enable" in any case; here the fields keep their
		// constructor defaults of "disable".
		if (ssl.equalsIgnoreCase("enable")){
			// This compares references, not contents, so a non-literal empty string still takes
			// this branch.
			if ( cipher != "" ){
				if (MQConstants.cipherMap.get( cipher ) != null) {
					connectProperties.put( "SSL Cipher Suite", MQConstants.cipherMap.get( cipher ));
				} else {
					connectProperties.put( "SSL Cipher Suite", "");
					logger.debug(CLASS_NAME + METHOD_NAME + "Incorrect cipherSpec ");
				}
			} else {
				logger.debug(CLASS_NAME+METHOD_NAME + "MQMonitor:For HostName " +  this.localQmHostName + " PortNumber " + this.localQmPort + " SSL property is enabled but cipherspec property is missing. " );
			}
		}
		// A value of -1 means no CCSID is sent and the client default applies.
		if (characterSet != -1){
			connectProperties.put( "CCSID", characterSet );
		}
		try{
			// The connect properties override the static MQEnvironment settings for this
			// connection only.
			mqQueueManager = new MQQueueManager( localQueueMangerName, connectProperties);
	
		}catch (MQException ex) {		
				mqQueueManager = null;
				logger.debug(CLASS_NAME+  METHOD_NAME, ex);
				throw ex;
		}
		return mqQueueManager;
	}
	/**
	 * This function instantiate MQQueueManager with the given connect details 
	 * @return MQQueueManager, {@link MQQueueManager}
	 */
	private MQQueueManager instantiateMQQueueManager(String hostName,int portNumber,String channelName,int characterSet,String cipher,String ssl,String queueManagerName) throws MQException{
		
		String METHOD_NAME = "instantiateMQQueueManager ";
		
		MQQueueManager mqQueueManager = null;
		
		Hashtable<String,Object> connectProperties =  new Hashtable<String, Object>();
	
		connectProperties.put( "hostname", hostName); 
		connectProperties.put( "port", portNumber);
		connectProperties.put( "channel", channelName); 
		connectProperties.put( "transport", "MQSeries Client"); 
		
		// Same property rules as the no-argument overload, but every value comes from the
		// parameters instead of the fields.
		if (ssl.equalsIgnoreCase("enable")){
			if ( cipher != "" ){
				if (MQConstants.cipherMap.get( cipher ) != null) {
					connectProperties.put( "SSL Cipher Suite", MQConstants.cipherMap.get(cipher));
				} else {
					connectProperties.put( "SSL Cipher Suite", "");
					logger.debug(CLASS_NAME + METHOD_NAME + "Incorrect cipherSpec ");
				}
			} else {
				logger.debug(CLASS_NAME+METHOD_NAME + "MQMonitor:For HostName " +  hostName + " PortNumber " + portNumber + " SSL property is enabled but cipherspec property is missing. " );
			}
		}
		if (characterSet != -1){
			connectProperties.put( "CCSID", characterSet );
		}
		try{
			mqQueueManager = new MQQueueManager(queueManagerName, connectProperties);
	
		}catch (MQException ex) {		
				logger.debug(CLASS_NAME+METHOD_NAME, ex);
				throw ex;
		}
		return mqQueueManager;
	}
	/**
	 * Returns {@link PCFMessageAgent} instance
	 * @param mqQueueManager
	 * @param remoteQueueManager
	 * @return
	 * @throws MQException
	 */
	private PCFMessageAgent instantiatePCFMessageAgent(MQQueueManager mqQueueManager, String remoteQueueManager) throws MQException{
		
		//Initialize agent
		PCFMessageAgent agent = null;
		
		//Instantiate processor
		agent = new PCFMessageAgent();
		// The agent is given the connected queue manager's CCSID so that PCF string parameters are
		// encoded to match it.
		agent.setCharacterSet(mqQueueManager.getCharacterSet()); 
		// The third argument routes PCF commands through the connected queue manager to the
		// command queue of the remote queue manager, so it must name a queue manager reachable
		// from the local one.
		agent.connect(mqQueueManager, "SYSTEM.ADMIN.COMMAND.QUEUE", remoteQueueManager);
			
		return agent;
	}
	
	/**
	 * Initialize PCF Message Agent with local QM info and remote QM info
	 * @param hostname
	 * @param port
	 * @param channelName
	 * @param queueManagerName
	 * @return
	 */
	private boolean initPCFMessageAgent(String hostname, int port, String channelName, String queueManagerName, String remoteQMName ){
		
		String METHOD_NAME = "initPCFMessageAgent ";
		try {
			// if queuemanager instance has already been initialized return
			if ( ( mqQueueManager != null )){
				return true;
			}
			// Instantiate MQ queu manager
			mqQueueManager = instantiateMQQueueManager( hostname, port, channelName, -1, "disable", "disable", queueManagerName );
			// Instantiate PCF Agenet
			agent = instantiatePCFMessageAgent (mqQueueManager, remoteQMName);
			
		} catch (MQException e) {
			// A failure here closes any connection already made, so later calls connect again.
			logger.debug(CLASS_NAME + METHOD_NAME, e);
			closeMQQueueManager();
			return false;
		}
		
		return true;
	}
   	/**
   	 * Initialize PCF agent
   	 * @return
   	 */
	public boolean initPCFMessageAgent(String remoteQMName ){
		
		String METHOD_NAME = "initPCFMessageAgent ";
		try {
			// if queuemanager instance has already been initialized return
			if ( ( mqQueueManager != null )){
				return true;
			}
			// Instantiate MQ queu manager
			mqQueueManager = instantiateMQQueueManager();
			// Instantiate PCF Agenet
			agent = instantiatePCFMessageAgent (mqQueueManager, remoteQMName);
		} catch (MQException e) {
			logger.debug(e);
			closeMQQueueManager();
			return false;
		}
		return true;
	}
	/**
	 * close MQ Queue Manager
	 */
	public void closeMQQueueManager(){
		
		String METHOD_NAME = "closeMQQueueManager ";
		try {
			// The agent is disconnected before its queue manager; both fields are cleared even
			// if either call throws, so the next init call connects again.
			if (agent != null) {
				agent.disconnect();
			}
		} catch (MQException e) {
			logger.debug(CLASS_NAME + METHOD_NAME, e);
		}
		try {
			if (mqQueueManager != null) {
				mqQueueManager.disconnect();
			}
		} catch (MQException e) {
			logger.debug(CLASS_NAME + METHOD_NAME, e);
		} finally {
			mqQueueManager = null;
			agent = null;
		}
	
	}
	
	/**
	 *  Returns remote queue manage connection name 
	 * @param hostName
	 * @param port
	 * @param channelName
	 * @param qmName
	 * @return
	 */
    private String getQueueManagerConnName(String hostName, int port, String channelName, String qmName ){
    	
		String queueManagerName = null;
		
		// This always returns null; its only effect is closing the current connection when
		// hostName is non-null.
		if ( null != hostName){
			closeMQQueueManager();
		}
    	return queueManagerName;
    }
    /**
     * Returns remote queue manager client channel name
     * @param remoteQMName
     * @return
     */
    public String getRemoteQueueManagerChannelName( String remoteQMName){
    
    	String channelName = null;
    	
    	if (initPCFMessageAgent( localQmHostName, localQmPort, localQmChannelName, localQueueMangerName, remoteQMName )){
	    	String[] channels = MQObjectConfigUtil.requestChannelDetail(agent);
	    	// The connection is closed right after the one channel request, so each call opens a
	    	// new connection.
	    	closeMQQueueManager();
	    	// When no channel is found the result is null.
	    	if (channels.length > 0){
	    		channelName = channels[0];
	    	}
    	}
    	
    	return channelName;
    }
    
    /**
     * Returns remote queue manager client channel name
     * @return
     */
    public String getRemoteQueueManagerChannelName( ){
        
    	String channelName = null;
    	
    	// Unlike the overload above, this expects initPCFMessageAgent to have been called already
    	// and leaves the connection open.
    	String[] channels = MQObjectConfigUtil.requestChannelDetail(agent);
    	if (channels.length > 0){
	  		channelName = channels[0];
    	}
    	return channelName;
    }
    
    /**
     * Returns remote queue manager server channel
     * @return
     */
    public String[] getRemoteQueueManagerServerChannels( ){
        
    	String[] channels = null;
    	
    	channels = MQObjectConfigUtil.requestChannelDetail(agent);
    	return channels;
    }
    /**
     * Returns Queue Manager's CCSID
     * @return
     */
    public int getQueueManagerCCSID( ){
        
    	int queueManagerCCSID = -1;
    	
    	// Reads the queue manager integer attribute with selector 2 through the current agent; the
    	// result is -1 only if that utility returns -1.
    	queueManagerCCSID = MQObjectConfigUtil.getQueueMgrIntParameterValue(agent, 2);
    
    	return queueManagerCCSID;
    }
    /**
     * Returns Transmission Queue for the queue manager
     * @param host
     * @param port
     * @param channel
     * @return
     */
    private String getQMTransmissionQueue(String host, int port, String channel){
    	
    	String transmissionQueue = null;
    	
    	return transmissionQueue;
    }
    /**
     * Prints discovered MQ Queue Manager properties
     */
    public void printQMProperties(){
 
    	String METHOD_NAME = "printQMProperties "; 
    	// Get connected queue managers from the repository
    	queueManagerRepository.getConnectedQueueMgrs();
    	for (String qmPropKey : queueManagerRepository.getConnectedQueueMgrs().keySet()){
    		logger.debug(  CLASS_NAME + METHOD_NAME  + " Key :" + qmPropKey );
    		// Each repository entry is assumed to hold at least one queue; an entry with none
    		// makes get(0) throw.
    		MQQueueVO qProp = (MQQueueVO)(queueManagerRepository.getConnectedQueueMgrs().get(qmPropKey)).getQueues().get(0);
    		logger.debug(  CLASS_NAME + METHOD_NAME  + "Value :" + (qProp).getQueueName());
    	}
       
    }
    /**
     * Main function.
     * @param args
     */
    public static void main(String[] args){
    	
    	String hostName = "mqhost.example";
        int port = 1418;
        String channelName = "SYSTEM.AUTO.SVRCONN";
        String qmName = "QMGR5";
        String queueName   = "QMGR7.LOCALQ";
        String remoteQMName = "QMGR7";
			
		MQQueueManagerRepository.getInstance();
             
    }
}
