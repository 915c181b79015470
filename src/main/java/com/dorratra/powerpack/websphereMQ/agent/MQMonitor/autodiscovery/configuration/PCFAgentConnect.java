package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.configuration;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.pcf.PCFMessageAgent;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery.MQDiscoveryDataConstants;

import java.util.Hashtable;

/**
 * Static state allows only one remote agent at a time: a second call to
 * createPCFMessageAgentForRemoteQM replaces agent and qmgr without disconnecting the earlier ones.
 */
public class PCFAgentConnect implements MQDiscoveryDataConstants{
	private static Logger logger = Logger.getLogger(PCFAgentConnect.class);
	private static final String CLASS_NAME = "PCFAgentConnect."; 
	private static MQQueueManager qmgr;
	private static PCFMessageAgent agent;

	/**
	 * This is to create pcf agent for remote queue manager
	 * @param host
	 * @param port
	 * @param channel
	 * @param sourceQM
	 * @param targetQM
	 * @return
	 */
	public static PCFMessageAgent createPCFMessageAgentForRemoteQM(String host,
			int port, String channel, String sourceQM, String targetQM) {
		String METHOD_NAME = "createPCFMessageAgentForRemoteQM ";
		
		// The agent is assigned before connecting, so on failure it is still returned and still
		// seen as non-null by closePCFAgent.
		agent=new PCFMessageAgent();
		Hashtable props = new Hashtable();
		props.put("channel",channel);
	    props.put("hostname", host);
	    props.put("port", port);
		try {
			qmgr = new MQQueueManager(sourceQM, props);
			// The agent sends its commands through sourceQM's connection to targetQM's command
			// queue.
			agent.connect(qmgr,
					"SYSTEM.ADMIN.COMMAND.QUEUE", targetQM);
		} catch (MQException mqe) {
			int rc = mqe.reasonCode;
			switch (rc) {
			// No message available: not reported
			case MQRC_NO_MSG_AVAILABLE: {
			}
				break;
			default: {
				logger.error(CLASS_NAME + METHOD_NAME +"UnExpected exception" + mqe.reasonCode);
				logger.debug(CLASS_NAME + METHOD_NAME,mqe);
			}
			}
		}

		return agent;
	}
	
	/**
	 * This is to create pcf agent for local queue manager
	 * @param host
	 * @param port
	 * @param channel
	 * @return
	 */
	public static PCFMessageAgent createPCFMessageAgentForLocalQM(String host,
			int port, String channel) {
		String METHOD_NAME = "createPCFMessageAgentForLocalQM ";
		
		// This agent is local to the method and not kept in the static field, so closePCFAgent
		// never closes it and the caller must disconnect it.
		PCFMessageAgent agent = new PCFMessageAgent();
		try {
			agent.connect(host, port, channel);
		} catch (MQException e) {
			logger.error(CLASS_NAME + METHOD_NAME +"UnExpected exception" + e.reasonCode);
			logger.debug(CLASS_NAME + METHOD_NAME,e);
		}
		return agent;
	}
	
	/**
	 * this will close the pcfAgent for remote q manager
	 */
	public static void closePCFAgent() {
		String METHOD_NAME = "closePCFAgent ";
		try {
			// The queue manager is disconnected and both fields are cleared even if the agent
			// disconnect throws.
			if (agent != null) {
				agent.disconnect();
			}
		} catch (MQException e) {
			logger.error(CLASS_NAME + METHOD_NAME +"UnExpected exception" + e.reasonCode);
			logger.debug(CLASS_NAME + METHOD_NAME,e);
		}
		try {
			if (qmgr != null) {
				qmgr.disconnect();
			}
		} catch (MQException e) {
			logger.error(CLASS_NAME + METHOD_NAME +"UnExpected exception" + e.reasonCode);
			logger.debug(CLASS_NAME + METHOD_NAME,e);
		}
		agent = null;
		qmgr = null;
	}

}
