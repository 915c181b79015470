/*
 * Checks, through PCF inquiries, that a JMS queue manager defines every queue in
 * MetricNameConstant.jmsQueus and that none of them has get or put inhibited. One of the init
 * methods sets the process-wide MQEnvironment connection fields, then opens a queue manager and a
 * PCFMessageAgent on it. checkJMSQueues lists the SYSTEM.JMS.* names and records any missing queue
 * in jmsQueuesExist. checkGETPUTStatus reads inhibit attributes only while that flag and
 * isConnectionError allow it. finish disconnects both objects and sets jmsQueuesExist back to
 * true.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.CMQCFC;
import com.ibm.mq.pcf.PCFException;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFMessageAgent;
import com.dorratra.org.apache.log4j.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class JMSQueueValidator {
	
	private Logger logger = Logger.getLogger(JMSQueueValidator.class);
	
	/**
	 * Trimmed queue names from the latest checkJMSQueues inquiry; null until that method reaches
	 * prepareQueueList.
	 */
	private ArrayList jms_Queues_inq;
	
	/**
	 * Opened by init and released by finish; the checks call send on it without a null test, so
	 * they depend on init having connected.
	 */
	private PCFMessageAgent agent;
	
	private MQQueueManager qmgr;
	
	/**
	 * Set by either init when connecting fails; nothing in this class sets it back to false, so
	 * both checks return false from then on.
	 */
	private boolean isConnectionError;
	
	/**
	 * Starts true, so checkGETPUTStatus can run even if checkJMSQueues was never called;
	 * checkJMSQueues clears it on a missing queue or a failure.
	 */
	private boolean jmsQueuesExist =true;
	
	
	public boolean isJmsQueuesExist() {
		return jmsQueuesExist;
	}



	public void setJmsQueuesExist(boolean jmsQueuesExist) {
		this.jmsQueuesExist = jmsQueuesExist;
	}



	/**
	 * Connects with the JMS host, channel, queue manager and port held by the BrokerProperties
	 * singleton.
	 */
	public void init(){	
		
			BrokerProperties properties = BrokerProperties.getInstance();
			String host = properties.getJmsHost();
			String channel = properties.getJmsChannel();
			String jmsQMName = properties.getJmsQmgr();
			int port = properties.getJmsPort();
			logger.debug("Connection parameters for JMS queue check ["+host+","+port+","+jmsQMName+","+channel+"]");
			// MQEnvironment fields are static and are read when MQQueueManager is constructed, so
			// they must be set before the constructor, and they affect every later connection in
			// the process.
			MQEnvironment.hostname = host;
			MQEnvironment.channel = channel;
			MQEnvironment.port = port;
			// Unlike the other init, the cipher suite is not cleared when SSL is off, so a value
			// set earlier stays in effect.
			if(properties.enableJMSSSL){
				MQEnvironment.sslCipherSuite = properties.getJMSCipherSpec();
			}
			try {
				qmgr = new MQQueueManager(jmsQMName);
				agent = new PCFMessageAgent();
				agent.connect(qmgr);
			} catch (MQException e) {
				logger.error("Connection to jms broker queue manager is failed; presence of jms queues cannot be verified. Make sure jms connection parameters are correct and jms queue manger is up and running. ");
				logger.error("Message Flow performance statistics and Broker performance statistics will not be reported by MBMonitor.");
				logger.error(e.getMessage());
				if (logger.isDebugEnabled()) {
					e.printStackTrace();
				}
				// finish releases whatever opened before the failure, e.g. a queue manager that
				// connected before agent.connect threw.
				isConnectionError = true;
				finish();
			} catch (Exception e) {
				logger.error("Unknown error occurred while making connection to jms broker queue manager; presence of jms queues cannot be verified. Make sure jms connection parameters are correct and jms queue manger is up and running.");
				logger.error("Message Flow performance statistics and Broker performance statistics will not be reported by MBMonitor.");
				logger.error(e.getMessage());
				if (logger.isDebugEnabled()) {
					e.printStackTrace();
				}
				isConnectionError = true;
				finish();
			}
	}
	
	/**
	 * Connects with per-queue-manager settings; only the cipher spec still comes from
	 * BrokerProperties.
	 */
	public void init(QueueManagerProperties qmProperties){	
		
		BrokerProperties properties = BrokerProperties.getInstance();
		String host = qmProperties.getHostName();
		String channel = qmProperties.getChannelName();
		String jmsQMName = qmProperties.getQueueManagerName();  
		int port = qmProperties.getPort();
		boolean isJMSSSL=qmProperties.getEnableJMSSSL();
		logger.debug("Connection parameters for JMS queue check ["+host+port+channel+"]");
		MQEnvironment.hostname = host;
		// An empty channel falls back to the default server-connection channel; a null channel
		// would throw here, before the try block.
		if(!channel.equalsIgnoreCase("")){
			MQEnvironment.channel = channel;	
		}else{
			MQEnvironment.channel = "SYSTEM.DEF.SVRCONN";
		}
		MQEnvironment.port = port;
		// Cleared first so that a cipher suite left by an earlier SSL connection does not carry
		// over to a non-SSL one.
		MQEnvironment.sslCipherSuite = null;
		if(isJMSSSL){
			MQEnvironment.sslCipherSuite = properties.getJMSCipherSpec();	
		}
		
		try {
			qmgr = new MQQueueManager(jmsQMName);
			agent = new PCFMessageAgent();
			agent.connect(qmgr);
		} catch (MQException e) {
			logger.error("Connection to jms broker queue manager is failed; presence of jms queues cannot be verified. Make sure jms connection parameters are correct and jms queue manger is up and running. ");
			logger.error("Message Flow performance statistics and Broker performance statistics will not be reported by MBMonitor.");
			logger.error(e.getMessage());
			if (logger.isDebugEnabled()) {
				e.printStackTrace();
			}
			isConnectionError = true;
			finish();
		} catch (Exception e) {
			logger.error("Unknown error occurred while making connection to jms broker queue manager; presence of jms queues cannot be verified. Make sure jms connection parameters are correct and jms queue manger is up and running.");
			logger.error("Message Flow performance statistics and Broker performance statistics will not be reported by MBMonitor.");
			logger.error(e.getMessage());
			if (logger.isDebugEnabled()) {
				e.printStackTrace();
			}
			isConnectionError = true;
			finish();
		}
	}
	
	/**
	 * Each object is disconnected only if non-null, so a second call or a call after a failed init
	 * disconnects nothing; disconnect errors are ignored.
	 */
	public void finish(){
		if(qmgr!=null){
			try {
				qmgr.disconnect();
				// qmgr is cleared only after a successful disconnect, while agent is cleared even
				// if its disconnect throws.
				qmgr = null;
				logger.debug("Queue manager object closed.");
			} catch (MQException e1) {
			}
		}
		if(agent!=null){
			try {
				agent.disconnect();
				logger.debug("PCFMessageAgent object closed.");
			} catch (MQException e) {
			}
			agent=null;
		}
		setJmsQueuesExist(true);
	}
	

	/**
	 * Returns true only when every required name appears among the SYSTEM.JMS.* queues; e.g.
	 * required [A, B] with only A defined leaves missingJMSQueues = [B] and returns false.
	 */
	public boolean checkJMSQueues() {
		PCFMessage request = null;
		PCFMessage[] responses = null;
		ArrayList missingJMSQueues = null;
		boolean result = true;
		// After a failed init there is no agent, so the inquiry is skipped.
		if(isConnectionError) return false;
		try {
			// 18 = inquire queue names, 2016 = queue name, 20 = queue type, 1001 = all types
			request = new PCFMessage(CMQCFC.MQCMD_INQUIRE_Q_NAMES);
			request.addParameter(CMQC.MQCA_Q_NAME, "SYSTEM.JMS.*");
			request.addParameter(CMQC.MQIA_Q_TYPE, CMQC.MQQT_ALL);
			responses = agent.send(request);
			// 3011 = list of queue names
			String[] names = (String[]) responses[0].getParameterValue(CMQCFC.MQCACF_Q_NAMES);
			// With no name list, no queue counts as defined, so the flag is cleared just as for
			// missing queues.
			if(names ==null) {
				setJmsQueuesExist(false);
				return false;
			}
			
			prepareQueueList(names);
			missingJMSQueues = new ArrayList();
			Iterator reqJMSQueues = MetricNameConstant.jmsQueus.iterator();
			while(reqJMSQueues.hasNext()){
				// String.valueOf turns each raw list entry into text so it can be compared with
				// the trimmed names.
				String queue  = String.valueOf(reqJMSQueues.next());
				if(!jms_Queues_inq.contains(queue)){
					missingJMSQueues.add(queue);
				}
			}
			if(missingJMSQueues.size()!=0){
				logger.warn("JMS Queue Manager has not defined " + missingJMSQueues + " queue(s). JMS connection can not be established");
				logger.error("Message Flow performance statistics and Broker performance statistics will not be reported by MBMonitor.");
				result = false;
				setJmsQueuesExist(false);
			}else{
				logger.info("JMS Queue Manager has defined all required JMS queues.");
			}
		} catch (MQException e) {
			logger.error("Failed to verify JMS queues on JMS Queue Manager.");
			logger.error(e.getMessage());
			if(logger.isDebugEnabled()){
				e.printStackTrace();
			}
			result = false;
			setJmsQueuesExist(false);
		} catch (IOException e) {
			logger.error("Failed to verify JMS queues on JMS Queue Manager.");
			logger.error(e.getMessage());
			if(logger.isDebugEnabled()){
				e.printStackTrace();
			}
			result = false;
			setJmsQueuesExist(false);
		} catch (Exception e) {
			logger.error("Unknown error while checking jms queues on JMS Queue Manager.");
			logger.error(e.getMessage());
			if(logger.isDebugEnabled()){
				e.printStackTrace();
			}
			result = false;
			setJmsQueuesExist(false);
		}
		return result;
	}
	

	
	/**
	 * Queue names come back blank-padded to the MQ object name length, so trimming lets contains
	 * match the required names exactly.
	 */
	private void prepareQueueList(String[] names) {
		jms_Queues_inq = new ArrayList();
		for (int i=0 ; i<names.length ; i++){
			jms_Queues_inq.add(names[i].trim());
		}		
	}
	
	
	/**
	 * This method checks the 'Get Messages' and 'Put messages' status of
	 * jms queues.
	 * @return boolean true if 'Get Messages' and 'Put messages' status is enabled for
	 * all jms queues.
	 */
	public boolean checkGETPUTStatus(){
		PCFMessage request = null;
		PCFMessage[] responses = null;
		boolean result=true;
		String ALLOWEDSTR = "allowed";
		String INIHIBIT  = "inhibited";
		ArrayList prejmsQueus = MetricNameConstant.jmsQueus;
		if(isConnectionError){
			return false;
		}
		// Relies on checkJMSQueues having run first; without it the flag keeps its default true
		// and the check goes ahead.
		if(isJmsQueuesExist()==false){
			return false;
		}
		// 13 = inquire queue, 1002 = queue attributes, 10 = inhibit put, 9 = inhibit get
		request = new PCFMessage(CMQCFC.MQCMD_INQUIRE_Q);
		request.addParameter(CMQC.MQCA_Q_NAME, "SYSTEM.JMS.*");
		request.addParameter(CMQCFC.MQIACF_Q_ATTRS,new int[]{CMQC.MQIA_INHIBIT_PUT,CMQC.MQIA_INHIBIT_GET});
		try {
			responses = agent.send(request);
			for (int i = 0; i < responses.length; i++) {
				String name = responses[i].getStringParameterValue(CMQC.MQCA_Q_NAME);
				// A response without a name ends the check at once with false and skips the
				// summary logging below.
				if(name==null){
					return false;
				}
				name = name.trim();
				// The inquiry also reports other SYSTEM.JMS.* queues, but only the required ones
				// are judged.
				if(prejmsQueus.contains(name)){
					int putInhibit = responses[i].getIntParameterValue(CMQC.MQIA_INHIBIT_PUT);
					int getInhibit = responses[i].getIntParameterValue(CMQC.MQIA_INHIBIT_GET);
					// The template holds 'allowed' twice: the first occurrence belongs to Get and
					// the last to Put, and each is replaced by 'inhibited' when that attribute is
					// set.
					StringBuffer message = new StringBuffer("'"+name+"' queue has set 'Get Messages' allowed and 'Put Messages' allowed.");
					int firstAllowedIndex = message.indexOf(ALLOWEDSTR);
					int lastAllowedIndex = message.lastIndexOf(ALLOWEDSTR);
					// 1 = inhibited
					if(getInhibit==CMQC.MQQA_GET_INHIBITED){
						message =message.replace(firstAllowedIndex,firstAllowedIndex+ALLOWEDSTR.length(),INIHIBIT);
						// 'inhibited' is two characters longer than 'allowed', so the Put position
						// shifts right by two; searching again finds the single remaining
						// 'allowed', which is the Put one.
						lastAllowedIndex = message.lastIndexOf(ALLOWEDSTR);
					}
					if(putInhibit==CMQC.MQQA_PUT_INHIBITED){
						message =message.replace(lastAllowedIndex,lastAllowedIndex+ALLOWEDSTR.length(),INIHIBIT);
					}
					// Any inhibited queue makes the whole result false, but the loop carries on so
					// that every such queue is logged.
					if(getInhibit==CMQC.MQQA_GET_INHIBITED || putInhibit==CMQC.MQQA_PUT_INHIBITED){
						result=false;
						logger.warn(message);		
					}
				}
			}
		} catch (PCFException e) {
			logger.error("Failed to verify 'Get Messages/Put Messages'"+
					" permission on jms queues.");
			logger.error(e.getMessage());
			if(logger.isDebugEnabled()){
				e.printStackTrace();
			}
			result= false;
		} catch (MQException e) {
			logger.error("Failed to verify 'Get Messages/Put Messages'"+
					" permission on jms queues.");
			if(logger.isDebugEnabled()){
				e.printStackTrace();
			}
			result =  false;
		} catch (IOException e) {
			logger.error("Failed to verify 'Get Messages/Put Messages' permission on jms queues.");
			if(logger.isDebugEnabled()){
				e.printStackTrace();
			}
			result =  false;
		} catch (Exception e) {
			logger.error("Unknown error while verifying 'Get Messages/Put Messages' permission on jms queues.");
			logger.error(e.getMessage());
			if(logger.isDebugEnabled()){
				e.printStackTrace();
			}
			result= false;
		}
		// Any false result, including one caused by an exception, gets the same summary error.
		if(!result){
			logger.error("Some JMS queues have set 'Get Messages' or 'Put Messages' to inhibited." +
					" It is required that all jms queues must set " +
					"'Get Messages' and 'Put Messages' attributes to 'allowed'.");
			logger.error("Message Flow performance statistics and Broker performance statistics will not be reported by MBMonitor.");
		}else{
			logger.info("All jms queues have set 'Get Messages' and 'Put Messages' attributes to allowed.");
		}
		return result;
	}
	
	/**
	 * Connects with the BrokerProperties settings and checks only the get/put attributes, so
	 * jmsQueuesExist keeps its default true.
	 */
	public static void main(String[] s){
		JMSQueueValidator validator = new JMSQueueValidator();
		validator.init();
		validator.checkGETPUTStatus();
	}


}
