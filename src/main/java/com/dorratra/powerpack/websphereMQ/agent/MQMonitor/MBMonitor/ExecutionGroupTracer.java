/*
 * Polls the execution groups and message flows of one broker, or of every broker under a
 * configuration manager, on its own thread, sends their properties as metrics, and tracks which
 * flows come and go between passes. Each pass collects the current flow keys in v_current_msgflow;
 * after a pass without errors, testMissingObjects compares them with h_previous_msgflow and
 * reports vanished flows and groups as stopped, and reportMsgFlowStatistics ages a per-flow
 * counter that updateMsgFlowTable resets. The fields broker, execution and msgflow are set during
 * the walk and read by the report methods to build metric paths. The thread ends on setInterupt,
 * after more than MAX_RETRIES failed passes, or when no tracked flow has a fresh counter.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor;

import com.ibm.broker.config.proxy.AdministeredObject;
import com.ibm.broker.config.proxy.BrokerProxy;
import com.ibm.broker.config.proxy.ConfigManagerProxy;
import com.ibm.broker.config.proxy.ConfigManagerProxyPropertyNotInitializedException;
import com.ibm.broker.config.proxy.ExecutionGroupProxy;
import com.ibm.broker.config.proxy.MessageFlowProxy;
import com.ibm.broker.config.proxy.TopologyProxy;
import com.dorratra.org.apache.log4j.Logger;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class ExecutionGroupTracer extends Thread {

	static Logger logger = Logger
			.getLogger(ExecutionGroupTracer.class);

	private AdministeredObject adminObject;

	private String configuration;

	private String broker;

	private String execution;

	private BrokerProperties properties;

	private String msgflow;

	private long delaytime;

	/**
	 * These two fields belong to each ExecutionGroupTracer, and each constructor resets the retry
	 * count of its own instance.
	 */
	private boolean error_during_iteration = false;

	private int connection_retries = 0;

	private final static int MAX_RETRIES = 3;

	private boolean interupt = false;

	private String host;
	
	/**
	 * wmbName and adminObjectName are fixed by the constructor and begin every metric path.
	 */
	private String wmbName;
	
	private String adminObjectName;

	public void setInterupt() {
		this.interupt = true;
	}

	/**
	 * Maps each flow key to a counter from 0 to 3; updateMsgFlowTable sets it to 0, and each clean
	 * pass of reportMsgFlowStatistics raises it by one until it reaches 3.
	 */
	private Hashtable h_previous_msgflow = new Hashtable();

	/**
	 * Only resets a key already tracked, so flows not yet recorded by a clean pass are ignored.
	 */
	public void updateMsgFlowTable(String key) {
		if (h_previous_msgflow.containsKey(key))
			insertToHashTableMsgFlow(key, new Integer(0));
	}

	private synchronized void insertToHashTableMsgFlow(String key, Integer val) {
		h_previous_msgflow.put(key, val);
	}

	/**
	 * Rebuilt at the start of each pass and filled by extractMessageFlows with the keys seen in
	 * that pass.
	 */
	Vector v_current_msgflow = null;

	public ExecutionGroupTracer(ConfigManagerProxy configurationManager, String threadName) {

		super(threadName);
		this.adminObject = configurationManager;
		properties = BrokerProperties.getInstance();
		delaytime = properties.getStatic_Delay_time();
		try {
			this.configuration = configurationManager.getName();
		} catch (ConfigManagerProxyPropertyNotInitializedException e) {
			logger.error(e.getMessage());
		}
		connection_retries = 0;
		
		wmbName = "WebSphere Message Broker";
		// In this mode adminObjectName is the configuration manager's name, and stays null if that
		// name could not be read.
		adminObjectName = this.configuration;
		if(properties.isWmbV7()){
			wmbName = "WebSphere Message Broker ";		
		}
	}

	public ExecutionGroupTracer(QueueManagerProperties qmProperties, String threadName) {
		super(threadName);

		this.adminObject = qmProperties.getBrokerProxyObject();
		properties = BrokerProperties.getInstance();
		this.host = qmProperties.getHostName();
		connection_retries = 0;
		
		wmbName = "WebSphere Message Broker";
		// configuration is not set here; run fills it from the queue manager name on each v7 pass.
		adminObjectName = this.host;
		delaytime = properties.getStatic_Delay_time();
		if(properties.isWmbV7()){
			wmbName = "WebSphere Message Broker ";		
		}
	}


	public void run() {
		int iter = 0;

		while (!this.interupt) {
			try {
				iter++;
				v_current_msgflow = new Vector(); //empty the vector for the next iteration
				error_during_iteration = false;
				if (properties.isWmbV7())
				{
					// v7 mode casts adminObject to BrokerProxy, so it needs the constructor that
					// takes QueueManagerProperties.
					this.configuration = ((BrokerProxy)adminObject).getQueueManagerName();
					reportBroker((BrokerProxy)adminObject);
				}
				else
				{
					reportConfigManagerBroker();
				}
				if(!error_during_iteration)
				{
					// Check for all objects that disappeared since last iteration.
					// Should be done only if there was no error during current iteration.
					testMissingObjects();
					// Update the statistics counters and report flows without statistics
					reportMsgFlowStatistics();
				}
				MBTreeUtil.delay(this.delaytime);
				// Reached only when an iteration throws nothing, so any one clean pass resets this
				// tracer's retry count.
				connection_retries = 0; // reset connection_retries to 0
			} catch (Exception e1) {
				logger.error(e1.getMessage());
				// Exceptions that reach here skip the delay, so the next pass starts at once.
				// Errors caught inside reportBroker raise the count too, but their pass still ends
				// normally and resets it. Four escaping failures in a row give 4 > MAX_RETRIES and
				// end the thread.
				connection_retries++;
				logger.info("Connection retries: " + connection_retries);
			}
			if(connection_retries > MAX_RETRIES)
			{
				logger.debug("ExecutionGroupTracer hit MAX_RETRIES.");
				logger.info("ExecutionGroupTracer thread ended.");
				return;
			}
		}
		logger.info("ExecutionGroupTracer thread ended.");
	}

	/**
	 * A failure stops the walk over brokers, marks the pass as failed so the missing-object checks
	 * are skipped, and counts a retry.
	 */
	private void reportConfigManagerBroker() {
		try {
			TopologyProxy tp_prx = ((ConfigManagerProxy) adminObject).getTopology();
			Enumeration all_brk = tp_prx.getBrokers(null);
			while (all_brk.hasMoreElements()) {
				BrokerProxy brk_prx = (BrokerProxy) all_brk.nextElement();
				reportBroker(brk_prx);
			}
		} catch (ConfigManagerProxyPropertyNotInitializedException e) {
			logger.error(e.getMessage());
			error_during_iteration = true;
			connection_retries++;
			logger.info("Connection retries: " + connection_retries);
		} catch (Exception e1) {
			logger.error(e1.getMessage());
			error_during_iteration = true;
			connection_retries++;
			logger.info("Connection retries: " + connection_retries);
		}
	}

	/**
	 * Sets broker, then sets execution for each group before reporting that group's properties and
	 * flows, because the report methods read both fields. A failure part way through leaves the
	 * groups already sent as sent and marks the pass as failed.
	 */
	private void reportBroker(BrokerProxy brk_prx) {
		try {
			this.broker = brk_prx.getName();

			Enumeration all_exeg = brk_prx.getExecutionGroups(null);
			while (all_exeg.hasMoreElements()) {
				ExecutionGroupProxy exeg_prx = (ExecutionGroupProxy) all_exeg.nextElement();
				this.execution = exeg_prx.getName();

				extractExecGroups(exeg_prx);
				extractMessageFlows(exeg_prx);
			}

		} catch (ConfigManagerProxyPropertyNotInitializedException e) {
			logger.error(e.getMessage());
			error_during_iteration = true;
			connection_retries++;
			logger.info("Connection retries: " + connection_retries);
		} catch (Exception e1) {
			logger.error(e1.getMessage());
			error_during_iteration = true;
			connection_retries++;
			logger.info("Connection retries: " + connection_retries);
		}
	}


	/**
	 * Sends each execution group property that has a mapped name. lastupdate.user and dependency.*
	 * keys are skipped, subcomponent keys are kept only when the text after the first dot is last,
	 * and object.runstate sends 1 for Stopped and 0 otherwise before falling through to the map
	 * lookup.
	 */
	public void extractExecGroups(ExecutionGroupProxy exeg_prx){

		String m_name;
		Properties prop = exeg_prx.getProperties();
		Enumeration names = prop.propertyNames();
		while (names.hasMoreElements()) {
			m_name = names.nextElement().toString();

			if (m_name.equalsIgnoreCase("lastupdate.user"))
				continue;

			if (m_name.equalsIgnoreCase("object.runstate")) {
				int exeGrpState = 0;
				if (prop.get(m_name).toString().equalsIgnoreCase("Stopped"))
					exeGrpState = 1;
				reportValueExecGrp("Component Runstate Value", String.valueOf(exeGrpState), "");
			}


			if (m_name.startsWith("subcomponent")) {
				String subcmp = m_name.substring(m_name.indexOf('.') + 1);
				if (!subcmp.equals("last"))
					continue;
			}
			if(m_name.startsWith("dependency.")){
				continue;
			}
			String value = prop.getProperty(m_name.toString());
			// eg.arch is renamed, its value is translated through executionGroupArch and sent as a
			// string, and an unknown value is only logged. m_name then holds the mapped name, so
			// the general lookup below tests that name rather than eg.arch.
			if (m_name.equalsIgnoreCase("eg.arch")){
				m_name = MetricNameConstant.brokerMetricMap.get(m_name).toString();
				Object arch = MetricNameConstant.executionGroupArch.get(value);
				if (arch != null){
					value = arch.toString();
					reportValueExecGrp(m_name, value, "stringCount");
				}
				else {
					logger.debug("ExecutionGroup " + this.execution + " has unknown Architecture");
				}

			}
			if (MetricNameConstant.brokerMetricMap.containsKey(m_name)) {
				m_name = MetricNameConstant.brokerMetricMap.get(m_name).toString();
				// A Time Stamp name whose value is not a number makes convert throw, which
				// reportBroker catches, failing the pass.
				String typevalue = convert(m_name.toString(), value);

				if (typevalue == value) {
					reportValueExecGrp(m_name, value, "");
				}
				else if (typevalue == "stringCount") {
					reportValueExecGrp(m_name, value, "stringCount");
				}
				else {
					reportValueExecGrp(m_name, value, "stringCount");
				}
			}
		}
	}

	/**
	 * Walks the group's flows, recording each named flow's key in v_current_msgflow and sending
	 * its mapped properties. Flows with a null or empty name are neither recorded nor reported.
	 * msgflow is set before each flow's reports because reportValueMsgFlow reads it.
	 */
	public void extractMessageFlows(ExecutionGroupProxy exeg_prx){

		String name;
		String value;
		try {
			Enumeration all_msgf = exeg_prx.getMessageFlows(null);
			while (all_msgf.hasMoreElements()) {
				MessageFlowProxy msgf_prx = (MessageFlowProxy) all_msgf.nextElement();
				this.msgflow = msgf_prx.getName();

				// Record every named message flow seen in this iteration
				if(msgflow != null && !msgflow.equalsIgnoreCase(""))
				{
					// Keys are broker, execution group and flow joined by a tab, which no name
					// holds, so names with '-' split back into the same fields.
					v_current_msgflow.addElement(this.broker + "\t"	+ this.execution + "\t" + msgflow);

					Properties prop = msgf_prx.getProperties();
					Enumeration names = prop.propertyNames();
					while (names.hasMoreElements()) {
						name = names.nextElement().toString();
						if (name.equalsIgnoreCase("lastupdate.user"))
							continue;
						if (name.equalsIgnoreCase("object.runstate")) {
							int msgFlwState = 0;
							if (prop.get(name).toString().equalsIgnoreCase(
							"Stopped"))
								msgFlwState = 1;
							reportValueMsgFlow("Component Runstate Value", String.valueOf(msgFlwState), "");
						}

						value = prop.getProperty(name.toString());

						if (MetricNameConstant.metricNameMap.containsKey(name)) {
							name = MetricNameConstant.metricNameMap.get(name).toString();
							String typevalue = convert(name.toString(), value);

							// Numeric values go out as numbers; a time stamp goes out as the
							// formatted date text in typevalue, and other text goes out as the raw
							// value.
							if (typevalue == value) {
								reportValueMsgFlow(name, typevalue, "");
							} else if (typevalue == "stringCount") {
								reportValueMsgFlow(name, value, "stringCount");
							} else {
								reportValueMsgFlow(name, typevalue, "stringCount");
							}
						}
					}
				}

			}
		} catch (ConfigManagerProxyPropertyNotInitializedException e) {
			logger.error(e.getMessage());
			// This exception marks the iteration as failed and skips the missing-object
			// checks; other exceptions reach reportBroker, which marks the iteration as failed too.
			error_during_iteration = true;
		}

	}


	/**
	 * Sends to 'wmbName|adminObjectName|broker|Execution Groups|group:key' with the group name
	 * passed through MBTreeUtil.replace. A dataType of stringCount, in any case, sends a string
	 * and anything else sends a number.
	 */
	private void reportValueExecGrp(String key, String value, String dataType) {
		String stripped_execution = MBTreeUtil.replace(this.execution);

		String path = wmbName + "|" + adminObjectName + "|" + this.broker + "|" 	+ "Execution Groups" + "|" 
				+ stripped_execution + ":" + key;
		
		if(!dataType.equalsIgnoreCase("stringCount")){
			MBTreeUtil.sendNumericMetric(path,value);
		}
		else{
			MBTreeUtil.sendStringMetric(path, value);
		}
	}

	private void reportValueMsgFlow(String key, String value, String dataType) {
		String stripped_execution = MBTreeUtil.replace(this.execution);

		// Unlike the group name, the flow name is used as it stands.
		String path = wmbName + "|" + adminObjectName + "|" + this.broker + "|" 
				+ "Execution Groups" + "|" 	+ stripped_execution + "|"
				+ "Message Flows" + "|" + this.msgflow + ":" + key;
		
		if(!dataType.equalsIgnoreCase("stringCount"))
		{
			MBTreeUtil.sendNumericMetric(path,value);
		}
		else
		{
			MBTreeUtil.sendStringMetric(path,value);
		}
	}

	/**
	 * Chooses how a value is sent. A name ending in Time Stamp has its value read as epoch
	 * milliseconds and formatted, e.g. 0 gives the epoch in the default time zone, and a
	 * non-numeric value throws NumberFormatException from there. Architecture gives stringCount.
	 * Otherwise a value that parses as a long, e.g. 42, is returned as the same object, and
	 * anything else, including null, gives stringCount.
	 */
	public static String convert(String name, String value) {
		if (name.endsWith("Time Stamp")) {
			SimpleDateFormat format = new SimpleDateFormat(
			"EEE MMM d HH:mm:ss zzz yyyy");
			return format.format(new Date(Long.parseLong(value)));
		}
		if (name.equals("Architecture"))
			return "stringCount";
		try {
			Long.parseLong(value);
			return value;
		} catch (NumberFormatException ex) {
			return "stringCount";
		}
	}

	/**
	 * This method is to find out which Message Flows have disappeared between
	 * any two iterations
	 */
	private void testMissingObjects()
	{
		// The first clean pass, or the first after the table was cleared, records every current
		// flow with counter 1 and reports nothing as missing.
		if (h_previous_msgflow.size() == 0)
		{
			for(int i = 0; i < v_current_msgflow.size(); i++)
			{
				insertToHashTableMsgFlow((String)v_current_msgflow.elementAt(i), new Integer(1));
			}
		}
		else
		{
			// Keys of vanished flows are not removed, so those flows are reported as stopped again
			// on every later clean pass.
			Iterator itr = h_previous_msgflow.keySet().iterator();
			while(itr.hasNext())
			{
				String item_from_prev_iteration = (String)itr.next();
				if(!v_current_msgflow.contains(item_from_prev_iteration))
				{
					logger.debug("Message flow not reported in current iteration: "+item_from_prev_iteration);
					// Now report disappeared message flow
					reportMissingMessageFlow(item_from_prev_iteration);
					// Now check if the execution group object still exists in current iteration or not.
					// test is needed to report if there are no Message flows under an execution group. 
					testMissingExecutionGroup(item_from_prev_iteration);
				}
			}
			// Now checking if there is some message flow which was not present during the previous iteration but was added
			for(int i = 0; i < v_current_msgflow.size(); i++)
			{
				String item_from_this_iteration = (String)v_current_msgflow.elementAt(i);
				if(!h_previous_msgflow.containsKey(item_from_this_iteration))
				{
					// New flows enter with counter 1, the same start as on the first pass.
					insertToHashTableMsgFlow(item_from_this_iteration, new Integer(1));
				}
			}
		}
	}

	/**
	 * Report Message flow state as "Stopped"
	 */
	private void reportMissingMessageFlow(String item)
	{
		// A negative limit keeps trailing empty strings, so "b\te\t" still gives three elements.
		String[] missingobject = item.split("\t",-2); 
		String mo_broker = missingobject[0];
		String mo_exegrp = missingobject[1];
		String mo_msgflow = missingobject[2];
		String stripped_mo_exegrp = MBTreeUtil.replace(mo_exegrp);
		
		String path = wmbName + "|" + adminObjectName + "|" + mo_broker + "|" 
					  + "Execution Groups" + "|" + stripped_mo_exegrp + "|"
					  + "Message Flows" + "|" + mo_msgflow + ":";
		
		// Each vanished flow gets the same fixed set of six metrics: stopped state, runstate 1,
		// not deployed, two values with no current value, and zero broker threads.
		MBTreeUtil.sendStringMetric(path + MBConstants.MF_STATE, "Stopped");
		MBTreeUtil.sendNumericMetric(path + "Component Runstate Value", 1L);
		MBTreeUtil.sendStringMetric(path + MBConstants.MF_DEPLOYED, "false");
		MBTreeUtil.sendStringMetric(path + MBConstants.MF_COORDINATED_TRANS_ALLOWED, "No Current Value");
		MBTreeUtil.sendStringMetric(path + MBConstants.MF_USERTRACE, "No Current Value");
		MBTreeUtil.sendNumericMetric(path + MBConstants.MF_TOTAL_BROKER_THREADS, 0L);
	}

	/**
	 * Reports the flow's execution group as stopped only when no flow seen in this pass lies in
	 * the same broker and group.
	 */
	private void testMissingExecutionGroup(String item_from_prev_iteration)
	{
		String[] missingobject = item_from_prev_iteration.split("\t",-2);
		String prev_broker = missingobject[0];
		String prev_exegrp = missingobject[1];
		boolean execgrpexist = false;
		for(int i = 0; i < v_current_msgflow.size(); i++)
		{
			String item_from_this_iteration = (String)v_current_msgflow.elementAt(i);
			// The broker must be the prefix and the group must appear later between tabs, e.g.
			// "b1\teg1\tf" matches broker "b1" and group "eg1".
			if(item_from_this_iteration.indexOf(prev_broker+"\t")==0 && 
					item_from_this_iteration.indexOf("\t"+prev_exegrp+"\t")>0)
			{
				execgrpexist = true;
			}
		}
		if (!execgrpexist)
		{
			String stripped_prev_exegrp = MBTreeUtil.replace(prev_exegrp);
			// Report Execution Group Runstate as Stopped
			String path = wmbName + "|" + adminObjectName + "|" + prev_broker + "|" 
			+ "Execution Groups" + "|" + stripped_prev_exegrp + ":";
			
			MBTreeUtil.sendStringMetric(path + MBConstants.EXEC_GROUP_STATE, "Stopped");
			MBTreeUtil.sendNumericMetric(path + "Component Runstate Value", 1L);
		}
	}

	/**
	 * Ages each tracked flow's counter: 1 becomes 2 and 2 becomes 3 on successive clean passes,
	 * and at 3 the flow is reported with Statistics Reported false. A flow first seen in a pass
	 * and never reset is therefore reported this way on its third clean pass.
	 */
	private void reportMsgFlowStatistics()
	{
		boolean all_execgrp_missing = true;
		Iterator itr = h_previous_msgflow.keySet().iterator();
		while(itr.hasNext())
		{
			String key = (String)itr.next();
			String[] msgflow_path = key.split("\t",-2); 
			String mf_broker = msgflow_path[0];
			String mf_exegrp = msgflow_path[1];
			String stripped_mf_exegrp = MBTreeUtil.replace(mf_exegrp);
			String mf_msgflow = msgflow_path[2];
			
			String path = wmbName + "|" + adminObjectName + "|" + mf_broker + "|" 
			 + "Execution Groups" + "|" +stripped_mf_exegrp  + "|"
			 + "Message Flows" + "|" + mf_msgflow + ":";
			int counter = ((Integer)h_previous_msgflow.get(key)).intValue();
			if(counter == 3)
			{
				// Counter reached 3: no statistics reported for this message flow
				MBTreeUtil.sendStringMetric(path+"Statistics Reported", "false");
				logger.debug("Statistics are not reported currently for = "+path);
			}
			else
			{
				all_execgrp_missing = false;
				if(counter < 3)
				{
					counter++;
					// Replacing the value of an existing key is not a structural change, so the
					// key-set iterator stays valid while counters are written.
					insertToHashTableMsgFlow(key, new Integer(counter));
				}
			}
		}
		// The flag stays true when every key is at 3, and also when the table is empty, e.g. after
		// a pass that found no flows. The table is then cleared and the thread stops after this
		// pass's delay.
		if(all_execgrp_missing) {
			logger.error("Statistics for all Execution groups are missing. MB Agent probably lost connection.");
			logger.info("MB Agent restart will be performed now.");
			h_previous_msgflow.clear();
			setInterupt();
		}
	}

}
