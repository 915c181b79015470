/*
 * Watches and purges the two JMS subscriber queues that collect broker and message flow
 * statistics. cleanIsNeeded opens a short-lived client connection per queue through
 * instantiateMQQueueManager and instantiatePCFMessageAgent, reads the current depth with a PCF
 * inquire, and turns the results into one of four status codes. Callers then run doCleanup, which
 * applies the MQ JMS Cleanup utility to each queue. Connection settings are copied into fields at
 * construction, from BrokerProperties or from a QueueManagerProperties, while the character set
 * and JMS cipher suite always come from BrokerProperties.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor;

import com.ibm.mq.pcf.CMQC;
import com.ibm.mq.pcf.CMQCFC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.jms.Cleanup;
import com.ibm.mq.jms.JMSC;
import com.ibm.mq.pcf.MQCFH;
import com.ibm.mq.pcf.MQCFIL;
import com.ibm.mq.pcf.MQCFIN;
import com.ibm.mq.pcf.MQCFST;
import com.ibm.mq.pcf.PCFAgent;
import com.ibm.mq.pcf.PCFMessageAgent;
import com.ibm.mq.pcf.PCFParameter;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MQConstants;

import java.io.IOException;
import java.util.Hashtable;

import javax.jms.JMSException;

public class MBStatisticsCleanup{
    /**
     * Status codes from cleanIsNeeded; the two negative ones are also the error results of
     * getQueueDepth, so a negative depth is never a real count.
     */
    public static final int CLEAN_NOT_NEEDED = 0;
    public static final int CLEAN_NEEDED = 1;
    public static final int CLEAN_ERROR = -1;
    public static final int CONNECTION_ERROR = -2;
    static Logger logger = Logger.getLogger(MBStatisticsCleanup.class);
    private BrokerProperties properties;

    
    String channelName     = "";
    String host            = "";
    int    port            = 0;
    /**
     * -1 means no CCSID entry is put into the connection properties.
     */
    int    characterSet    = -1;
    String queueManager    = "";
    boolean isJMSSSL= false;
    /**
     * Becomes "enable" the first time getQueueDepth sees JMS SSL turned on, and is never set back
     * on this instance.
     */
    private String ssl = "disable";

   
    /**
     * Takes host, port, queue manager, channel and SSL flag from the shared JMS connection
     * settings.
     */
    MBStatisticsCleanup() {
	properties             = BrokerProperties.getInstance();
	host                   = properties.getJmsHost();
	port                   = properties.getJmsPort();
	queueManager = properties.getJmsQmgr();
	channelName            = properties.getJmsChannel();
	isJMSSSL    =   properties.enableJMSSSL;
	characterSet=      properties.getCharacterSet();
	}
    /**
     * Targets one specific queue manager instead; the character set still comes from the shared
     * BrokerProperties.
     */
    public MBStatisticsCleanup(QueueManagerProperties qmProperties) {
    	properties = BrokerProperties.getInstance();
	 	host = qmProperties.getHostName();
	    channelName =  qmProperties.getChannelName();
	    port = qmProperties.getPort();
	    queueManager =  qmProperties.getQueueManagerName();
	    isJMSSSL    =   qmProperties.getEnableJMSSSL();
	    characterSet=      properties.getCharacterSet();
	}
    
     
    /**
     * Checks the message flow queue first and returns its error code without querying the broker
     * queue. Depths are compared strictly against 500: depths of 501 and 0 give CLEAN_NEEDED,
     * while 500 and 500 give CLEAN_NOT_NEEDED.
     */
    public int cleanIsNeeded() {
	int depth1 = getQueueDepth("SYSTEM.JMS.ND.SUBSCRIBER.WILY.MBMSGFLOW");
	if(depth1 < 0)
        	return depth1;
 	int depth2 = getQueueDepth("SYSTEM.JMS.ND.SUBSCRIBER.WILY.MBBROKER");
	if(depth2 < 0)
        	return depth2;		
	if(depth1 > 500 || depth2 > 500) {
	    logger.warn("Cleanup is needed for subscription queues.");
	    return CLEAN_NEEDED;
	}
	return CLEAN_NOT_NEEDED;
    }
    
    /**
     * Builds a client connection from a property table; with SSL enabled but a missing or unknown
     * cipher, no connection is made and an MQException is thrown.
     */
    public static synchronized MQQueueManager instantiateMQQueueManager(
			String hostName, int portNumber, String channelName,
			int characterSet,String cipher,String ssl) throws MQException {          
        				MQQueueManager mqQueueManager = null;
        				// Keys are MQ client connection property names; MQQueueManager reads host,
        				// port, channel, transport and the optional SSL and CCSID entries from
        				// this table.
        				Hashtable connectProperties = new Hashtable();
        				connectProperties.put("hostname", hostName);
        				connectProperties.put("port", new Integer(portNumber));
        				connectProperties.put("channel", channelName);
        				connectProperties.put("transport", 
        						"MQSeries Client");
        				if(ssl.equalsIgnoreCase("enable"))
        				{
        				    if(cipher != null && !cipher.equals("")) {
        				        // A cipher spec name is translated through cipherMap; a value
        				        // already found among the map's values is passed through
        				        // unchanged.
        				        if(MQConstants.cipherMap.get(cipher) != null)
        				            connectProperties.put("SSL Cipher Suite",MQConstants.cipherMap.get(cipher) );
        				        // BrokerProperties hands out the cipher suite already mapped
        				        else if(MQConstants.cipherMap.containsValue(cipher))
        				            connectProperties.put("SSL Cipher Suite", cipher);
        				        else {
        				            connectProperties.put("SSL Cipher Suite", "");
        				            logger.warn("Incorrect cipherSpec ");
        				            throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_UNSUPPORTED_CIPHER_SUITE, hostName);
        				        }
        				    } else {
        				        logger.error("MQMonitor:For HostName "+hostName+" PortNumber "+portNumber+" SSL property is enabled but cipherspec property is missing. "  );
        				        throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_UNSUPPORTED_CIPHER_SUITE, hostName);
        				    }
        				}
        				if(characterSet != -1) {
        					connectProperties.put("CCSID", new Integer(characterSet));
        				}
        				if (logger.isDebugEnabled())
        				{
        				   // Turns on JSSE SSL handshake tracing for the whole JVM, and it stays
        				   // on after this call.
        				   System.setProperty("javax.net.debug", "ssl,handshake");
        				}
        				try {
        				mqQueueManager = new MQQueueManager("", connectProperties);
            } catch(MQException ex) {
                throw ex;               
            }
            
            return mqQueueManager;
        }
    
	/**
	 * The agent adopts the queue manager's CCSID before connecting, so PCF strings use that
	 * character set. Both factory methods are static synchronized on the class, so they never run
	 * at the same time.
	 */
	public static synchronized PCFMessageAgent instantiatePCFMessageAgent(MQQueueManager mqQueueManager) throws MQException
	{
 		PCFMessageAgent agent = null;
	        agent = new PCFMessageAgent();
	        agent.setCharacterSet(mqQueueManager.getCharacterSet());
	        agent.connect(mqQueueManager);
	        
		return agent;
	}

    /**
     * Opens its own connection, inquires one local queue and returns its depth, CLEAN_ERROR or
     * CONNECTION_ERROR. With several responses the last one decides; with none the result stays 0.
     */
    public int getQueueDepth(String subqueue) {
	MQMessage responses[] = null;
	PCFAgent agent = null;
	MQQueueManager qmgr = null;
	// queue name, current queue depth
	int attrs[] = { CMQC.MQCA_Q_NAME,
	    CMQC.MQIA_CURRENT_Q_DEPTH};
	// inquire the named local queue for the attributes above
	PCFParameter parameters[] =
	{
	    new MQCFST(CMQC.MQCA_Q_NAME, subqueue),
	    new MQCFIN(CMQC.MQIA_Q_TYPE, CMQC.MQQT_LOCAL),
	    new MQCFIL(CMQCFC.MQIACF_Q_ATTRS, attrs),
	};
	
	MQCFH cfh;
	PCFParameter p;
	String name = null;
	int depth = 0;
	int i, j;
 	// Used only when no channel is configured.
 	String channel="SYSTEM.DEF.SVRCONN";
	try  {
		if(isJMSSSL){
			ssl="enable";
	        }
	    if(!(channelName.equalsIgnoreCase(""))){
	    	channel=channelName;
	    }

	    qmgr = instantiateMQQueueManager(host,port,channel,characterSet , properties.getJMSCipherSpec(),ssl);

	    agent = instantiatePCFMessageAgent(qmgr);

	    logger.debug("Cleanup check - MQ Connected.");
	    
	    // inquire queue command
	    responses = agent.send( CMQCFC.MQCMD_INQUIRE_Q, parameters);
	    	
	    for (i = 0; i < responses.length; i++) {
		cfh = new MQCFH(responses[i]);
		// Parameters must be read in order with nextParameter, which advances through the response
		// message; only the name and the depth are kept.
		if (cfh.reason == CMQC.MQRC_NONE) {
		    for (j = 0; j < cfh.parameterCount; j++)
		    {
			p = PCFParameter.nextParameter(responses[i]);
			switch (p.getParameter())
			{
			    case CMQC.MQCA_Q_NAME:
				name = (String)p.getValue();
				break;
			    case CMQC.MQIA_CURRENT_Q_DEPTH:
				depth = ((Integer)p.getValue()).intValue();
				break;
			    default:
			}
		    }
		} 
		else {
		    logger.error("MBStatisticsCleanup PCF error:");
		    for (j = 0; j < cfh.parameterCount; j++) {
		    	logger.error(PCFParameter.nextParameter(responses[i]));
		    }
		    // An error response sets CLEAN_ERROR, which a later successful response in the same
		    // array would overwrite.
		    depth = CLEAN_ERROR;
		}
	    }
	  }  catch (MQException mqe)  {
		  logger.warn("MBStatisticsCleanup.getQueueDepth MQException error occured.Will try again after a interval.");
		  StringBuilder sb = new StringBuilder();		  
		  sb.append(" queueManager: ").append(queueManager)
			.append(" hostName: ").append(host)
		    .append(" port: ").append(port)
		    .append(" channelName: ").append(channel)
		    .append(" characterSet: ").append(characterSet);
		logger.debug("MBStatisticsCleanup.getQueueDepth  Problem in getting connection to queue manager "+ sb.toString());
		logger.debug(mqe.getMessage());
		logger.debug(mqe);
		if (logger.isDebugEnabled()) {
		    mqe.printStackTrace();
		}
		mqe.printStackTrace();
		String err = mqe.getMessage();
		// When MQJE011 or the refused-socket text appears after the message's first character, the
		// result is CONNECTION_ERROR, which makes callers tear down and reconnect; any other MQ
		// failure gives CLEAN_ERROR.
		if(err.indexOf("MQJE011") > 0 || err.indexOf("Socket connection attempt refused") > 0)
			depth = CONNECTION_ERROR;
		else
			depth = CLEAN_ERROR;
	  } 
	  catch (IOException ioe)  {
		  logger.error("MBStatisticsCleanup IOException error.");
		  logger.debug(ioe.getMessage(),ioe);	
		  logger.debug("MBStatisticsCleanup:  An error occured while processing an MQ PCF command.");
		  if (logger.isDebugEnabled()) {
		      ioe.printStackTrace();
		  }
		  depth = CLEAN_ERROR;
	  } finally {
		if(agent != null)
	    {
			try {
				agent.disconnect();
				agent = null;
			} catch (MQException e) {
				//ignore
			}
	    }
	    if(qmgr != null)
	    {
			try {
				qmgr.disconnect();
				qmgr.close();
				qmgr = null;
			} catch (MQException e) {
				//ignore
			}
	    }
	  }

	  logger.debug("Queue Name: " + subqueue + " depth: " + depth);
	  return depth;
    }

    /**
     * Purges the message flow queue, then the broker queue; a failure on the first does not stop
     * the second, because cleanQueue logs JMS errors and does not rethrow them.
     */
    public void doCleanup() {
    	cleanQueue("SYSTEM.JMS.ND.SUBSCRIBER.WILY.MBMSGFLOW");
    	cleanQueue("SYSTEM.JMS.ND.SUBSCRIBER.WILY.MBBROKER");
    }


    
    /**
     * Removes subscriber entries from the given broker subscription queue with the JMS Cleanup
     * utility over a client TCP/IP connection, using the queue-based subscription store and the
     * MQJMS_CLEANUP_SAFE level. Unlike getQueueDepth, no default channel is set when none is
     * configured.
     */
    public void cleanQueue(String subqueue) {
    	try {
    		logger.info("Performing Cleanup for: "+subqueue);
    		Cleanup clean = new Cleanup();
    		clean.setTransportType(JMSC.MQJMS_TP_CLIENT_MQ_TCPIP);
    		clean.setSubscriptionStore(JMSC.MQJMS_SUBSTORE_QUEUE);
    		clean.setHostName(host);
    		clean.setPort(port);
    		clean.setQueueManager(queueManager);
    		if(!channelName.equalsIgnoreCase("")) {
    			clean.setChannel(channelName);
    		}
    		if(isJMSSSL) {
    			// BrokerProperties hands out the cipher suite already mapped from the cipher spec.
    			String suite = properties.getJMSCipherSpec();
    			// With SSL on, only a suite found among cipherMap's values is accepted; otherwise
    			// the queue is left uncleaned and the method returns.
    			if(suite == null || !MQConstants.cipherMap.containsValue(suite)) {
    				logger.error("MBStatisticsCleanup: SSL is enabled but cipherspec is missing or not recognized.");
    				return;
    			}
    			clean.setSSLCipherSuite(suite);
    		}
    		clean.setBrokerVersion(JMSC.MQJMS_BROKER_V2);
    		clean.setOutcomeNotification(true);
    		clean.setBrokerSubQueue(subqueue);
    		clean.setCleanupLevel(JMSC.MQJMS_CLEANUP_SAFE);		
    		clean.cleanup(false);
    		logger.info("Cleanup done.");
    		clean=null;
    	} catch (JMSException e) {
    		logger.error("MBStatisticsCleanup Cleanup error:");
    		logger.error(e.getMessage(),e);
    	}
    }
}
