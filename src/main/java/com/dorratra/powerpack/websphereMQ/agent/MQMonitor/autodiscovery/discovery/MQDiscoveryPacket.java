/*
 * Builds and parses the discovery queue messages. One shared instance keeps the agent name given
 * on its first request. It writes persistent datagram string messages of the form
 * prefix||agent||comma-joined keys, with a fixed group id. The extract methods read that same text
 * form back.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery;

import com.ibm.mq.MQC;
import com.ibm.mq.MQMessage;
import com.dorratra.org.apache.log4j.Logger;

import java.io.IOException;
import java.util.StringTokenizer;

public class MQDiscoveryPacket implements MQDiscoveryDataConstants   {

	private static Logger logger = Logger.getLogger(MQDiscoveryPacket.class);
	private static MQDiscoveryPacket instance = null;
	private String agentName = null;

	public static int MQMONITOR_AGENTNAME=0;
	public static int MQMONITOR_QMGR_KEYS=1;

	
	
	private MQDiscoveryPacket(String agentName) {
		super();
		this.agentName = agentName;
	}

	/**
	 * Later calls return the first instance, even when they pass a different agent name.
	 */
	public synchronized static MQDiscoveryPacket getInstance(String agentName) {
	    if (instance == null) {
	        instance = new MQDiscoveryPacket(agentName);
	    }
	    return instance;
	}

	
	 
	/**
	 * The message id comes from the parameter, while the agent name in the body comes from the
	 * stored field.
	 */
	public MQMessage createMessageForMQMonitorAgent(String mqMonitorAgentName, String messageForMQClients) {
		MQMessage msg = new MQMessage();
		try {
            msg.messageId = mqMonitorAgentName.getBytes();
            msg.messageFlags = MQC.MQMF_MSG_IN_GROUP;
            msg.groupId = getGroupID();
            msg.format = MQC.MQFMT_STRING;
            msg.persistence = MQC.MQPER_PERSISTENT;
            msg.messageType = MQC.MQMT_DATAGRAM;
            // MQ counts expiry in tenths of a second, so 864000 keeps the message for 86400
            // seconds, which is one day. The discard report option drops the message rather than
            // routing it elsewhere if it cannot be delivered.
            msg.expiry=864000;
            msg.report|=MQC.MQRO_DISCARD_MSG;
            msg.writeString("MQMONITOR_AGENT_START_STRING" + "||" + agentName + "||" + messageForMQClients);
        } catch (IOException e) {
            logger.debug(e.getMessage(), e);
            logger.error(e.getMessage());
        }

		return msg;
	}


	private byte[] getGroupID() {
	    return "MQMonitorGrp-0".getBytes();
	}

	/**
	 * Extracts MQMonitor's agent Key name, if exists, else returns null
	 * 
	 * @param text
	 * @return String
	 */
	public String extractMQClientAgentName(String text) {
		// Text without the prefix returns null. For example,
		// 'MQMONITOR_AGENT_START_STRING||agentA||QM1,QM2' gives 'agentA'.
		boolean messageFromMQClientAgentFlag = text.startsWith("MQMONITOR_AGENT_START_STRING");

		if (messageFromMQClientAgentFlag) {
			// The text after the prefix and "||" is cut at the next "||", so only the name is
			// returned.
			String agentName = text.substring("MQMONITOR_AGENT_START_STRING".length() + "||".length());
			int end = agentName.indexOf("||");
			if (end >= 0) {
				agentName = agentName.substring(0, end);
			}
			return agentName;
		} else {
			return null;
		}
	}
	
	public String[] extractMQMonitorQmgrList(String text){
		
		boolean messageFromMQClientAgentFlag = text.startsWith("MQMONITOR_AGENT_START_STRING");
		
		if (messageFromMQClientAgentFlag) {
			String mqDiscovery[] =new String[2];
			// StringTokenizer treats each '|' as a separate delimiter and skips the empty tokens
			// between them. The example text above yields the prefix, 'agentA' and 'QM1,QM2', and
			// the prefix is discarded.
			StringTokenizer st = new StringTokenizer(text,"||");
			if(null !=st){
				st.nextToken();
				mqDiscovery[MQMONITOR_AGENTNAME]=st.nextToken();
				mqDiscovery[MQMONITOR_QMGR_KEYS]=st.nextToken();
			}
			return mqDiscovery;
		}
		return null;
	}
	
	
	/**
	 * Method isRequestMessage.
	 * @param message
	 * @return boolean
	 */
	public boolean isRequestMessage(MQMessage message) {
		// Always returns false, whatever the message.
		return false;
	}


}
