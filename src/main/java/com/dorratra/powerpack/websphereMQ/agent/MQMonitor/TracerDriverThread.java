/*
 * Runs one background polling loop for a group of MQ tracers that share a configuration instance.
 * Each cycle it connects to the queue manager over a client channel, with an SSL cipher suite
 * looked up in MQConstants.cipherMap when SSL is enabled. It opens a PCF message agent on that
 * connection and passes it to each tracer's inquiryAndReport. Tracers are registered with
 * addTracer before the thread starts, and those that don't fit the detected platform are removed
 * and unlinked. On failure the connection is closed, stats are reported as failed, and a
 * possible-outage message is logged once until an agent is created or reconnected again.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.pcf.CMQC;
import com.ibm.mq.pcf.PCFMessageAgent;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.events.MQUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TracerDriverThread implements Runnable{
	private static Logger logger = Logger.getLogger(TracerDriverThread.class);
	private Thread myThread;
	/**
	 * Not synchronized: addTracer and removeInappropriateTracers change it, while run iterates it
	 * on the polling thread.
	 */
	private List tracerList = new ArrayList();
	ConfigurationInstance configurationInstance;
	MQClusterQMState mqClusterQMState;
	/**
	 * Written by setStatus from another thread and read at the top of each loop cycle, so it is
	 * volatile.
	 */
	private volatile boolean isShutdown = false;
	private String tracerThreadInstanceName;
	private String host ;
	private int port;
	private int characterSet;
	private String cipher;
	private static String cipherInMap;
	private String lastQMname;
	private String ssl;
	
	/**
	 * Stays null unless a tracer with context identifier 10 or 11 is added, so getChannelList can
	 * return null.
	 */
	private Map channelList = null;
	/**
	 * Set once checkIsPlatformZOS returns true; until then no connection is attempted in the loop.
	 */
	boolean checkedZOS = false;
	boolean removedInappropriateTracers = false;
	/**
	 * Keeps printErrorDriverMayBeDown to one log line per outage.
	 */
	boolean showedErrorDown = false;

	/**
	 * @param configurationInstance ConfigurationInstance
	 * @param mqClusterQMState MQClusterQMState
	 */
	public TracerDriverThread(
			MQProperties properties, ConfigurationInstance configurationInstance,
			MQClusterQMState mqClusterQMState, String threadQMInstance) {
		this.configurationInstance = configurationInstance;
		this.mqClusterQMState = mqClusterQMState;

		// For connecting to the queue manager directly.
		host = configurationInstance.getHost();
		port = configurationInstance.getPort();
		characterSet = configurationInstance.getCharacterSet();
		cipher = configurationInstance.getCipher();
		ssl = configurationInstance.getSsl();
		tracerThreadInstanceName = threadQMInstance;
		
	}
	/**
	 * Leaves tracerThreadInstanceName null, so run keeps the name the thread was started with.
	 */
	public TracerDriverThread(
			MQProperties properties, ConfigurationInstance configurationInstance,
			MQClusterQMState mqClusterQMState) {
		this.configurationInstance = configurationInstance;
		this.mqClusterQMState = mqClusterQMState;

		// For connecting to the queue manager directly.
		host = configurationInstance.getHost();
		port = configurationInstance.getPort();
		characterSet = configurationInstance.getCharacterSet();
		cipher = configurationInstance.getCipher();
		ssl = configurationInstance.getSsl();
	}
	
	public void addTracer(MQBaseTracer tracer){
		int contextIdent = tracer.getPCFContext().getContextIdentifier();

		// The back-reference is cleared again by removeInappropriateTracers if the tracer is
		// dropped.
		tracer.setTracerDriverThread(this);

		tracerList.add(tracer);
		// Channel-related contexts share a channel list.
		if (contextIdent == 11 ||
			contextIdent == 10) {
			if (this.channelList == null) {
				this.channelList = Collections.synchronizedMap(new HashMap());
			}
		}
	}
	public void printErrorDriverMayBeDown(MQException e){
		int rc = e.reasonCode;
		// this is only an approximation for an MQ connection failure.  We only want to show this
		// error message once.  We'll clear the flag if we connect and run successfully again.
		if(showedErrorDown)return;
		// Set before logging, so later failures stay silent until run clears the flag after a
		// successful connect.
		showedErrorDown = true;
		Iterator it = tracerList.iterator();
		// Driver strings are joined with commas, e.g. tracers "a" and "b" give "a,b".
		String driverString = "";
		while(it.hasNext()){
			MQBaseTracer tracer = (MQBaseTracer)it.next();
			if(driverString.length()==0){
				driverString = tracer.getDriverString();
			}else {
				driverString += ","+tracer.getDriverString();
			}
		}
		logger.error("MQMonitor: For configuration instance "+configurationInstance.getMQInstanceName()+
			" and the drivers("+driverString+") an error occured in sending query to MQ. " +
			"The target MQ ("+host+":"+port+") may be down." +
			"  Reason code "+rc+" "+MQUtilities.getReasonName(rc));
	}
	
	private void logTracerInfo(){
		//Put all tracers that are in the same instance into a log message
		Iterator it = tracerList.iterator();
		while(it.hasNext()){
			MQBaseTracer tracer = (MQBaseTracer)it.next();
			configurationInstance.logTracerInfo(tracer.getDriverString(),
			 									tracer.getPCFContext());
		}
	}
	
	public void printMonitorStats(boolean success){
		Iterator it = tracerList.iterator();
		while(it.hasNext()){
			MQBaseTracer tracer = (MQBaseTracer)it.next();
			tracer.printMonitorStats(success);
		}
	}

	/**
	 * Static and synchronized, so connection creation is serialized across every driver thread in
	 * the process.
	 */
	public static synchronized MQQueueManager instantiateMQQueueManager(String hostName,int portNumber,
				String channelName,int characterSet, String cipher, String ssl
				)throws MQException{
		
		MQQueueManager mqQueueManager= null;
		Hashtable connectionProperties = new Hashtable();
		connectionProperties.put("hostname", hostName);
		connectionProperties.put("port", new Integer(portNumber));
		connectionProperties.put("channel", channelName);
		connectionProperties.put("transport", "MQSeries Client");
		// ssl must be non-null or this throws NullPointerException; a missing cipher name or one
		// absent from the map fails the connection rather than connecting without SSL.
		if (ssl.equalsIgnoreCase( "enable")) {
			if (!"".equals(cipher)) {
				if (MQConstants.cipherMap.get(cipher) != null) {
					connectionProperties.put("SSL Cipher Suite",MQConstants.cipherMap.get(cipher));
				}
				else{
					logger.warn("Incorrect cipherSpec ");
					throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_UNSUPPORTED_CIPHER_SUITE, hostName);
				}
			}
			else {
				logger.error("MQMonitor:For HostName " + hostName + " PortNumber " + portNumber + " SSL property is enabled but cipherspec property is missing. ");
				throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_UNSUPPORTED_CIPHER_SUITE, hostName);
			}
		}

		// A value of -1 means no CCSID property is set and the client default applies.
		if (characterSet != -1){
			connectionProperties.put("CCSID", new Integer(characterSet));	
		}
		// Turns on JSSE handshake tracing for the whole JVM, not just this connection.
		if (logger.isDebugEnabled()){
			System.setProperty("javax.net.debug","ssl,handshake");
		}
		try{
			mqQueueManager = new MQQueueManager("",connectionProperties);
		}catch(MQException mqe){
			throw mqe;
		}
		return mqQueueManager;
	}
	/**
	 * The agent takes its character set from the queue manager before connecting.
	 */
	public static synchronized PCFMessageAgent instantiatePCFMessageAgent(MQQueueManager mqQueueManager)throws MQException{
		PCFMessageAgent pcfMessageAgent = null;
		pcfMessageAgent = new PCFMessageAgent();
		pcfMessageAgent.setCharacterSet(mqQueueManager.getCharacterSet());
		pcfMessageAgent.connect(mqQueueManager);  
		return pcfMessageAgent;
	}
	
	/**
	 * Drops z/OS-specific tracers on other platforms and z/OS-unsupported tracers on z/OS;
	 * Iterator.remove avoids a ConcurrentModificationException.
	 */
	public void removeInappropriateTracers(){
		
		Iterator it = tracerList.iterator();
		while(it.hasNext()){
			MQBaseTracer tracer = (MQBaseTracer)it.next();
			if((tracer.isZOSSpecific() && !mqClusterQMState.isZOS()) ||
					(tracer.isZOSUnsupported() && mqClusterQMState.isZOS())){
				tracer.setTracerDriverThread(null);
				it.remove();
			}
		}
		// Stops run from filtering the list a second time.
		removedInappropriateTracers = true;
	}

	public void run() {
		long sleepInterval = configurationInstance.getSleepInterval();
		MQQueueManager mqQueueManager = null;
		PCFMessageAgent pcfMessageAgent = null;
		boolean isAgentConnected = false;
		Thread myThread = Thread.currentThread();
		if (tracerThreadInstanceName != null)
			myThread.setName(tracerThreadInstanceName);

		String mqRequestChannelName = configurationInstance.getPCFRequestChannelName();
		/*
		 * Without a request channel name, check the platform up front and
		 * drop the tracers it doesn't support.
		 */
    if(mqRequestChannelName==null || mqRequestChannelName.length()==0){
			// Only in this case is the platform checked before the loop; if the filter leaves no
			// tracers, the thread ends without polling.
			checkedZOS = mqClusterQMState.checkIsPlatformZOS(this);
			if(checkedZOS){
				removeInappropriateTracers();
			  if(tracerList.size()==0)return;
			}
		}

	    //LOOP INDEFINITELY
		while(true){
			// Re-read each cycle so a changed character set applies to the next connection made.
			characterSet = configurationInstance.getCharacterSet();
			try{
				//CHECK IF THIS THREAD SHOULD SHUTDOWN
				synchronized (this){
					if(isShutdown){
						return;
					}
				}
				// Taken on the first cycle and whenever the agent was lost; a failed setup leaves
				// it null so the whole setup repeats after the sleep.
				if(pcfMessageAgent==null){
					//DETERMINE IF THE FEATURES ARE SUPPORTED ON THIS PLATFORM.
					if(!checkedZOS){
						checkedZOS = mqClusterQMState.checkIsPlatformZOS(this);
					}
					if(checkedZOS){
						if(!removedInappropriateTracers){
							removeInappropriateTracers();
							if(tracerList.size()==0)return;
						}
						// An existing, still-connected queue manager is reused instead of opening
						// a new one.
						if(mqQueueManager==null || !mqQueueManager.isConnected()){
							if (mqQueueManager != null )
								mqQueueManager = null;
							mqQueueManager = instantiateMQQueueManager(host,port,configurationInstance.getPCFRequestChannelName(),characterSet,cipher, ssl);
						}
						logTracerInfo();
						
						if(pcfMessageAgent==null){
							pcfMessageAgent = instantiatePCFMessageAgent(mqQueueManager);
							isAgentConnected = true;
							showedErrorDown = false;
						}
					}
				}
				if(pcfMessageAgent!=null){
					// Taken after an earlier failure left the agent object in place but
					// disconnected.
					if(!isAgentConnected) {
						try {
							if(mqQueueManager==null || !mqQueueManager.isConnected()) {
								if (mqQueueManager != null )
									mqQueueManager = null;
								mqQueueManager = instantiateMQQueueManager(host,port,configurationInstance.getPCFRequestChannelName(),characterSet, cipher, ssl);
							}
							pcfMessageAgent.connect(mqQueueManager);
						} catch (MQException mqe) {
							String exstr = mqe.getLocalizedMessage();
							// Only a message containing "2018" rebuilds both objects; any other
							// failure here is swallowed, and the flags below are still set, so the
							// next inquiry surfaces the error.
							if (exstr.indexOf("2018") >= 0) {
								try {
									if(mqQueueManager != null)
										mqQueueManager.disconnect();
								} catch(MQException mqepcf) {
									mqQueueManager = null;
								}

								pcfMessageAgent = null;
								mqQueueManager = null;

								mqQueueManager = instantiateMQQueueManager(host,port,configurationInstance.getPCFRequestChannelName(),characterSet, cipher, ssl);
								pcfMessageAgent = instantiatePCFMessageAgent(mqQueueManager);
							}
						}
						isAgentConnected = true;
						showedErrorDown = false;
					}
	                // The agent's character set is taken from the connected queue manager in both
	                // branches; an MQException here is ignored.
	                try {
	                   if(mqQueueManager != null && mqQueueManager.isConnected())
	                   {
							if (characterSet != -1) {
								pcfMessageAgent.setCharacterSet(mqQueueManager.getCharacterSet());
							} else {
								pcfMessageAgent.setCharacterSet(mqQueueManager.getCharacterSet());
							}
	                   }
	                } catch (MQException mqe) {

					}
					 //RUN THE COMMANDS FOR EACH TRACER.
					 Iterator it = tracerList.iterator();
					 while(it.hasNext()){
						try {
							MQBaseTracer tracer = (MQBaseTracer)it.next();
							tracer.inquiryAndReport(pcfMessageAgent);
						} catch(MQException mqe) {
							String exstr = mqe.getLocalizedMessage();
							// CHARACTER CONVERSION INCOMPLETE
							if (exstr.indexOf("2119") >= 0) {
				               try {
								if(pcfMessageAgent != null) {
				                  pcfMessageAgent.disconnect();
								}
	                         } catch (MQException mqepcf) {
							 	pcfMessageAgent = null;
	                         }
							 pcfMessageAgent = null;

							 // Reuses the current queue manager connection; if this throws,
							 // control goes to the outer MQException handler.
							 pcfMessageAgent = instantiatePCFMessageAgent(mqQueueManager);
							} else {
								 throw mqe;
							}
						 }
					 }
				}
			}catch(MQException e){
				// With an agent present both connections are closed and isAgentConnected cleared,
				// so the next cycle takes the reconnect branch; with no agent nothing is closed
				// and setup runs again.
				if(pcfMessageAgent!=null){
					try{pcfMessageAgent.disconnect();}catch(MQException ex){pcfMessageAgent=null;}
					try{if(mqQueueManager!=null)mqQueueManager.disconnect();}catch(MQException ex){mqQueueManager =null;}
					isAgentConnected = false;
				}
				// Every tracer records a failed cycle before the outage message is considered.
				printMonitorStats(false);
    			printErrorDriverMayBeDown(e);
    			//only print the stack trace when debugging is enabled
    			if(logger.isDebugEnabled())e.printStackTrace();
			}catch(IOException e){
    			printMonitorStats(false);
    			// Unlike the MQException path, only the agent is disconnected; the queue manager
    			// is kept and reused if still connected.
    			if(pcfMessageAgent!=null){
    				try{pcfMessageAgent.disconnect();}catch(MQException ex){pcfMessageAgent=null;}
    				isAgentConnected = false;
    			}
    			logger.error("MQMonitor:  An error occured sending or processing an MQ PCF command.");
    			//only print the stack trace when debugging is enabled
    			if(logger.isDebugEnabled())e.printStackTrace();
			}
			try{
				// sleepInterval was read once when run began, so later configuration changes don't
				// affect it; an interrupt is only logged and the loop goes on.
				Thread.sleep(sleepInterval);
			}catch(InterruptedException e){
				logger.error("MQMonitor: An Interruption is received.");
				//only print the stack trace when debugging is enabled
    				if(logger.isDebugEnabled())e.printStackTrace();
			}
		}
	}
	/**
	 * run renames this thread when an instance name was passed to the constructor.
	 */
	public void start(String threadName){
	  	this.myThread = new Thread(this, threadName);
	  	myThread.start();
	}
	
	Map getChannelList() {
		return this.channelList;
	}

	String getHost() {
		return this.host;
	}

	int getPort() {
		return this.port;
	}
	
	/**
	 * The loop sees the flag at the top of its next cycle, so it may finish a running inquiry and
	 * a sleep first.
	 */
	public void setStatus() {
		// the driver is shutting down, get out of the loop
		isShutdown = true;
	}

}
