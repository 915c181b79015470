package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.handshake;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.TraceProperties;

public class HandshakeWriter extends Thread implements HandshakeConstants
{
	private static Logger logger = Logger.getLogger(HandshakeWriter.class);
	private static final String CLASS_NAME = "HandshakeWriter.";
	
	/**
	 * Read once when the class loads, so later changes to the property value are not seen.
	 */
	private static String queuename = TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE;
	// fail if quiescing + inquire + output
	private static int OPEN_WRITE_OPTIONS = 8240;
	
	// variable to record the queue written connection
	private MQQueue writeQueue = null;
	
	// name of this agent
	private String agentName = null;
	
	// variable holding instance of handshake writer
	private static HandshakeWriter instance = null;
		
	// variable to hold the message currently sent to
	// the MQClient agents.
	private static String messageForMQClients = "NOT_ALL_QM_MONITORED";
	
	// variable holding the handshake message framework
	// to be sent to MQClient agent...
	private HandshakePacket keepAliveMsg = null;
	
	// Variable to hold the MQClients Agent names connected to this 
	// trace handshake agent.
	private MQClientAgentsHolder mqClients = null;
	
	private HandshakeWriter(String agentName,String threadName)
	{
		super(threadName);
		this.agentName = agentName;
		keepAliveMsg = HandshakePacket.getInstance(agentName);
		mqClients = MQClientAgentsHolder.getInstance();
	}
	
	/**
	 * Synchronized so that only one writer and one packet are ever built, even when threads race
	 * on the first call.
	 */
	public static synchronized HandshakeWriter getInstance(String agentName,String threadName)
	{
		if(instance == null)
		{
			instance = new HandshakeWriter(agentName,threadName);
		}
		
		return instance;
	}
	
	/**
	 * Stores the new state and sends it right away to every known MQClient agent, not waiting for
	 * the next 240-second round.
	 */
	public synchronized void setMessageForMQClients(String msg)
	{	
		messageForMQClients = msg;
		
		// get the list of MQClient agents connected to this trace agent,
		// and publish this message to those MQClient agents...
		String[] mqClientAgentNames = mqClients.getMQClientAgentNames();
		// write or try to publish a message to all connected MQClient agents...
		writeMessageToMQClientAgents(mqClientAgentNames);
	}
	
	public void run()
	{
		String METHOD_NAME = "run ";
		
		logger.info(
			CLASS_NAME + METHOD_NAME +
			"Started the handshake writer thread ");
		
		// variable to hold the queuemgr connection
		MQQueueManager handshakeQM = null;
		
		// keep (re-)establishing the WMQ connection and write the message
		// periodically while it works.
		queueManagerLoop:
		while(true)
		{	
			// check if previous queue manager connections exists if so, try to disconnect..
			if( handshakeQM != null )
			{
				try
				{
					logger.debug(
						CLASS_NAME + METHOD_NAME +
						"Closing old handshake queuemanager connection for writer");
					handshakeQM.disconnect();
					handshakeQM.close();
				}
				catch(MQException mqex)
				{
					// exception would have occured, if the 
					// queue manager connection is forcefully
					// broken; hence ignoring it pro-actively...
				}
			}
			
			// queue manager variable to hold the queuemanager object being currently
			// created
			handshakeQM = HandshakeQM.establishHandshakeQM();
			
			// A null connection skips both branches and retries at once with no sleep.
			if(handshakeQM != null)
			{
				// successfully established queue manager connection
				boolean successfulQueueConn = createQueueHandle(handshakeQM);
				
				String[] mqClientAgentNames;
				
				// Only a failed queue open ends up below; a failed put jumps back to the top and
				// reconnects.
				if(successfulQueueConn)
				{
					while(true)
					{
						mqClientAgentNames = mqClients.getMQClientAgentNames();
						
						// write the new (updated) message to MQClient agents...
						boolean done = writeMessageToMQClientAgents(mqClientAgentNames);
						
						// Any failed put closes the queue handle and reconnects the queue manager
						// from scratch.
						if(!done)
						{
							try
							{
								if(writeQueue != null)
								{
									writeQueue.close();
								}
							}
							catch(MQException e)
							{
								// ignored; the writer is re-established anyway
							}
				
							// going to top to re-establish the handshake writer again...
							continue queueManagerLoop;
						}
						
						// success. write messages every 240 seconds
						try	
						{
							// Sleeping 240000 ms sends one handshake round every 4 minutes while
							// puts keep working.
							sleep(240000L);
						}
						catch(InterruptedException ie)
						{
							// no action; log that thread is interrupted
							logger.debug(
								CLASS_NAME + METHOD_NAME + 
								"Handshake writer thread is interrupted in sleep. Shouldn't have happened," + 
								" though no problem because of this. "); 
						}
					}		
				}
				else
				{
					logger.error(		
						CLASS_NAME + METHOD_NAME + 
						"Problem in getting queue connection for writing to handshake queue: " +
						TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE + 
						" but, queue manager connection was fine. " +
						"Check if the queue exist in the queuemanager or queuename given " + 
						"in the property files is correct. " + 
						" Going to sleep for " + 60000 + 
						" milliseconds before trying again."
					);
					
					try
					{
						// A failed queue open waits 60 seconds, then the outer loop reconnects the
						// queue manager.
						sleep(60000L);
					}
					catch(InterruptedException ie)
					{
						// no action; log that thread is interrupted
						logger.debug(
							CLASS_NAME + METHOD_NAME + 
							"Handshake writer thread is interrupted in sleep. Shouldn't have happened," + 
							" though no problem because of this. "); 
					}
									
					// jumping to top (to establish handshake writer again...)
				}
			}
		}
	}
	
	private synchronized boolean createQueueHandle(MQQueueManager handshakeQM)
	{
		String METHOD_NAME = "createQueueHandle ";
		
		try
		{
			writeQueue = handshakeQM.accessQueue(queuename,OPEN_WRITE_OPTIONS);
			
			logger.info(
				CLASS_NAME + METHOD_NAME + 
				"Successful write connection to queue: " + 
				queuename + " for handshake");
		}
		catch (MQException e)
		{
			logger.error(
				CLASS_NAME + METHOD_NAME + 
				"Problem in creating write connection to queue: " + 
				queuename + " for handshake. Check if this queue exist" + 
				" at the given queue manager." +
				e.getMessage());
			
			logger.debug(CLASS_NAME + METHOD_NAME + e.getMessage(),e);
			
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false only when a put throws; with no names, null or empty, it does nothing and
	 * returns true.
	 */
	public synchronized boolean writeMessageToMQClientAgents(
		String[] mqClientNames)
	{
		String METHOD_NAME = "writeMessageToMQClientAgents ";
		
		// Names are read without a lock, so the array may be null until the first agent registers.
		if( (mqClientNames != null) && (mqClientNames.length > 0))
		{
			try
			{
				// loop thru all the MQClients and send a particular
				// message created for MQClient agent..
				for(int i=0; i < mqClientNames.length; i++)
				{
					// get the mqClient agent name 
					String mqClientAgentName = mqClientNames[i];
					
					// create message comprising of framework + state message
					MQMessage message = keepAliveMsg.createMessageForMQClientAgent(
						mqClientAgentName,messageForMQClients);
					
					logger.debug(
						CLASS_NAME + METHOD_NAME + 
						"Sending handshake message to " + mqClientAgentName + 
						" with message: " + messageForMQClients);
					
					// write to the queue
					MQPutMessageOptions pmo = getPMO();
					// writeQueue is set by createQueueHandle, so a call made before the queue is
					// opened fails here.
					writeQueue.put(message,pmo);
					
								
					logger.debug(
						CLASS_NAME + METHOD_NAME + 
						"After Sending handshake message to " + mqClientAgentName + 
						" with message: " + messageForMQClients);
				}
			}
			catch(MQException e)
			{
				// completion code 2 = failed, reason code 2051 = put inhibited
				if(e.completionCode == MQConstants.MQCC_FAILED && e.reasonCode == MQConstants.MQRC_PUT_INHIBITED)
	         	{
	         		logger.error(
	     				CLASS_NAME + METHOD_NAME +
	     				"Handshake queue " + 
	     				TraceProperties.HANDSHAKE_QUEUE_NAME_VALUE + 
	     				" is put inhibited. Not able to write the handshake message." + 
	     				" Ensure that the queue attribute 'Put Messages' is set to value 'Allowed'. ");
	     		}
	         	else
	         	{
	     			logger.error(
	     				CLASS_NAME + METHOD_NAME +
	     				"Problem in writing to queue: " + queuename + 
	     				" for handshake. " + e.getMessage());
	     		}
	         		
	         	logger.debug(e.getMessage(),e);
				return false;
		    }
		}
		else
		{
			logger.debug(
				CLASS_NAME + METHOD_NAME +
				" No MQClient agent yet registered to me - agent: " + 
				agentName + ". So not sending message to any MQClient agent");
		}
					
		return true;
	}
	
	/**
	 * Builds fresh default put options for each message, so no state carries over between puts.
	 */
	private MQPutMessageOptions getPMO() 
	{
		MQPutMessageOptions pmo = new MQPutMessageOptions();
        
	    return pmo;
	}
}
