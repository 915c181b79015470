/*
 * Builds a set of public static lookup tables for broker monitoring once, when the class loads.
 * Maps turn raw attribute or statistic names into display labels, split by area: message size, CPU
 * and elapsed time, errors, commits, broker attributes, node statistics and broker performance.
 * Vectors sort node type names into categories, and further lists hold labels in the same form as
 * the map values. Other maps translate monitoring level words, cipher names and architecture
 * codes. Nothing is computed after the static block, but the fields are neither final nor
 * unmodifiable, so any code can change them.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class MetricNameConstant 
{

	/**
	 * Created at declaration, which Java runs before the static block because field initializers
	 * and static blocks execute in source order; the other tables stay null until that block
	 * assigns them.
	 */
	public static Hashtable metricNameMap = new Hashtable();
	public static Hashtable cpuMetricMap;
	public static Hashtable errorMetricMap;
	public static Hashtable commitMetricMap;
	public static Hashtable messageMetricMap;
	public static Hashtable brokerMetricMap;
	public static Hashtable nodeMetricMap;
	public static HashMap monitoringLevel;
	public static HashMap cipherMap;
	public static HashMap executionGroupArch;

	public static Hashtable brokerPerformanceMetricMap;
	
	public static Vector inputOutputNode; 
	public static Vector messageManipulationTransformationNode;
	public static Vector collatingRequestsNode;
	public static Vector decisionMakingNode;
	public static Vector subflowIdentificationNode;
	public static Vector ErrorHandlingAndReportingNode;
	public static Vector perIntervalCounterMetrics;
	public static ArrayList MFCalculatedMetrics;
	public static ArrayList jmsQueus;
	
	
	public static Vector MetricDataUnit;
	
	static
	{
		// Shares the keys lastupdate.user, object.runstate and uuid with brokerMetricMap, but uuid
		// maps to "Message Flow UUID" here and to "UUID" there, so the label depends on which map
		// is consulted; as a Hashtable it throws NullPointerException on a null key instead of
		// returning null.
		metricNameMap.put("lastupdate.user", "Last User Accessed");
		metricNameMap.put("messageflow.additionalinstances", "Total Broker Threads For Message Flow");
		metricNameMap.put("messageflow.coordinatedtransaction", "Message Flow Coordinated Transactions Allowed");
		metricNameMap.put("messageflow.deploytime", "Message Flow Deploy Time");
		metricNameMap.put("messageflow.usertrace", "Message Flow User Trace");
		metricNameMap.put("name", "Name");
		metricNameMap.put("object.dbtimestamp", "Database Time Stamp");
		metricNameMap.put("object.runstate", "Component Runstate");
		metricNameMap.put("uuid", "Message Flow UUID");
		metricNameMap.put("object.deployed", "Deployed");
		
		messageMetricMap = new Hashtable();
		messageMetricMap.put("TotalInputMessages","Message Count Total");
		messageMetricMap.put("TotalSizeOfInputMessages","Message Size Total");
		messageMetricMap.put("MaximumSizeOfInputMessages","Message Size Maximum");
		messageMetricMap.put("MinimumSizeOfInputMessages","Message Size Minimum");
		// This entry maps a label to itself, as do the two Average keys in cpuMetricMap, so a name
		// already in display form still resolves through these maps.
		messageMetricMap.put("Message Size Average","Message Size Average");
		
		cpuMetricMap = new Hashtable();
		// nodeMetricMap reuses the key TotalCPUTime but labels it "CPU Processing Time" instead of
		// "CPU Time".
		cpuMetricMap.put("TotalElapsedTime", "Elapsed Time");
		cpuMetricMap.put("TotalCPUTime","CPU Time");
		cpuMetricMap.put("CPUTimeWaitingForInputMessage","CPU Time Waiting For Input");
		cpuMetricMap.put("ElapsedTimeWaitingForInputMessage", "Elapsed Time Waiting For Input");
		cpuMetricMap.put("MaximumCPUTime","CPU Time Maximum");
		cpuMetricMap.put("MinimumCPUTime","CPU Time Minimum");
		cpuMetricMap.put("MaximumElapsedTime","Elapsed Time Maximum");
		cpuMetricMap.put("MinimumElapsedTime","Elapsed Time Minimum");
		cpuMetricMap.put("CPU Time Average","CPU Time Average");
		cpuMetricMap.put("Elapsed Time Average","Elapsed Time Average");
		
		errorMetricMap = new Hashtable();
		// The labels for MQ errors, processing errors, messages with errors and timeouts also
		// appear in perIntervalCounterMetrics; the two thread-pool labels do not.
		errorMetricMap.put("NumberOfThreadsInPool","Thread Count In Pool Total");
		errorMetricMap.put("TimesMaximumNumberOfThreadsReached","Thread Maximum Reached Total");
		errorMetricMap.put("TotalNumberOfMQErrors","MQ Errors Total");
		errorMetricMap.put("TotalNumberOfMessagesWithErrors","Messages With Errors Total");
		errorMetricMap.put("TotalNumberOfErrorsProcessingMessages","Processing Errors Total");
		errorMetricMap.put("TotalNumberOfTimeOutsWaitingForRepliesToAggregateMessages","Timeouts Total");

		commitMetricMap = new Hashtable();
		// Both labels also appear in perIntervalCounterMetrics.
		commitMetricMap.put("TotalNumberOfCommits","Message Flow Commits Total");
		commitMetricMap.put("TotalNumberOfBackouts","Message Flow Backouts Total");
		
		brokerMetricMap = new Hashtable();
		brokerMetricMap.put("broker.qmgr", "Broker Queue Manager");
		brokerMetricMap.put("lastupdate.user", "Last User Accessed");
		brokerMetricMap.put("object.runstate", "Component Runstate");
		brokerMetricMap.put("object.shared", "Shared Object");
		brokerMetricMap.put("subcomponent.last", "Number Of Subcomponents");
		brokerMetricMap.put("uuid", "UUID");
		brokerMetricMap.put("eg.arch","Architecture");

		nodeMetricMap = new Hashtable();
		nodeMetricMap.put("TotalElapsedTime", "Elapsed Time");
		nodeMetricMap.put("TotalCPUTime","CPU Processing Time");
		// "Node Invocation Total" is listed in perIntervalCounterMetrics, but the terminal counts
		// and "Node Type" are not.
		nodeMetricMap.put("CountOfInvocations","Node Invocation Total");
		nodeMetricMap.put("NumberOfOutputTerminals","Number Of Output Terminals");
		nodeMetricMap.put("NumberOfInputTerminals","Number Of Input Terminals");
		nodeMetricMap.put("Type", "Node Type");
		
		brokerPerformanceMetricMap = new Hashtable();
		// Mixes byte and message counters with three group names (WideStatistics,
		// ClientStatistics, NeighbourStatistics); of these labels only the two Messages Dropped
		// totals appear in perIntervalCounterMetrics.
		brokerPerformanceMetricMap.put("bytesQueued", "Bytes Queued Total");
		brokerPerformanceMetricMap.put("msgsSent", "Messages Sent Total");
		brokerPerformanceMetricMap.put("bytesSent", "Bytes Sent Total");
		brokerPerformanceMetricMap.put("bytesCutThru", "Bytes Sent Without Being Queued Total");
		brokerPerformanceMetricMap.put("msgsReceived", "Messages Received Total");
		brokerPerformanceMetricMap.put("bytesReceived", "Bytes Received Total");
		brokerPerformanceMetricMap.put("msgsDropped", "Messages Dropped Total");
		brokerPerformanceMetricMap.put("bytesDropped", "Bytes Dropped Total");
		brokerPerformanceMetricMap.put("disconnectMsgsDropped", "Disconnected Messages Dropped Total");
		brokerPerformanceMetricMap.put("disconnectBytesDropped", "Disconnected Bytes Dropped Total");		
		brokerPerformanceMetricMap.put("WideStatistics", "Wide Statistics");
		brokerPerformanceMetricMap.put("ClientStatistics", "Client Statistics");
		brokerPerformanceMetricMap.put("NeighbourStatistics", "Neighbour Statistics");
		brokerPerformanceMetricMap.put("clientCount", "Client Count Total");
		brokerPerformanceMetricMap.put("neighbourCount", "Neighbour Count Total");
		brokerPerformanceMetricMap.put("subscriptionCount", "Subscription Count Total");

		inputOutputNode = new Vector();
		// Node type names are plain strings, and some contain a space, such as "MQOptimizedFlow
		// node", so an equals-based lookup matches only that exact spelling.
		inputOutputNode.add("MQInputNode");
		inputOutputNode.add("HTTPInputNode");
		inputOutputNode.add("MQOptimizedFlow node");
		inputOutputNode.add("MQOutputNode");
		inputOutputNode.add("MQReplyNode");
		inputOutputNode.add("PublicationNode");
		inputOutputNode.add("MQeOutputNode");
		inputOutputNode.add("SCADAOutputNode");
		inputOutputNode.add("MQGetNode");
		inputOutputNode.add("MQeInputNode");
		inputOutputNode.add("SCADAInputNode");
		inputOutputNode.add("HTTPReplyNode");
		inputOutputNode.add("HTTPRequestNode");
		inputOutputNode.add("Real-timeOptimizedFlow node");
		inputOutputNode.add("OutputNode");
		inputOutputNode.add("JMSInputNode");
		inputOutputNode.add("JMSOutputNode");
			
		messageManipulationTransformationNode = new Vector();
		messageManipulationTransformationNode.add("ComputeNode");
		messageManipulationTransformationNode.add("DatabaseNode");
		messageManipulationTransformationNode.add("DataDeleteNode");
		messageManipulationTransformationNode.add("DatalnsertNode");
		messageManipulationTransformationNode.add("DataUpdateNode");
		messageManipulationTransformationNode.add("ExtractNode");
		messageManipulationTransformationNode.add("JniNode");
		messageManipulationTransformationNode.add("JMSMQTransformNode");
		messageManipulationTransformationNode.add("MQJMSTransformNode");
		messageManipulationTransformationNode.add("MappingNode");
		messageManipulationTransformationNode.add("WarehouseNode");
		messageManipulationTransformationNode.add("XMLTransformation node");
		messageManipulationTransformationNode.add("PSServiceNode");
		
		collatingRequestsNode = new Vector();
		collatingRequestsNode.add("AggregateControlNode");
		collatingRequestsNode.add("AggregateReplyNode");
		collatingRequestsNode.add("AggregateRequestNode");
		
		decisionMakingNode = new Vector();
		decisionMakingNode.add("CheckNode");
		decisionMakingNode.add("FilterNode");
		decisionMakingNode.add("LabelNode");
		decisionMakingNode.add("ResetContentDescriptorNode");
		decisionMakingNode.add("RouteToLabelNode");
		decisionMakingNode.add("TimeoutControlNode");
		decisionMakingNode.add("TimeoutNotificationNode");
		decisionMakingNode.add("ValidateNode");
		
		subflowIdentificationNode = new Vector();
		// A category with one member; a node type found in none of these vectors belongs to no
		// category here.
		subflowIdentificationNode.add("PassthroughNode");
		
		ErrorHandlingAndReportingNode = new Vector();
		ErrorHandlingAndReportingNode.add("ThrowNode");
		ErrorHandlingAndReportingNode.add("TraceNode");
		ErrorHandlingAndReportingNode.add("TryCatchNode");
		
		MetricDataUnit = new Vector();
		
		// Time labels: every cpuMetricMap value, the node map's "CPU Processing Time", and Average
		// forms, some of which are values in no map, such as "CPU Processing Time Average".
		MetricDataUnit.add("CPU Time Average");
		MetricDataUnit.add("CPU Time Maximum");
		MetricDataUnit.add("CPU Time Minimum");
		MetricDataUnit.add("CPU Time");
		MetricDataUnit.add("CPU Time Waiting For Input Average");
		MetricDataUnit.add("CPU Time Waiting For Input");
		MetricDataUnit.add("Elapsed Time Average");
		MetricDataUnit.add("Elapsed Time Maximum");
		MetricDataUnit.add("Elapsed Time Minimum");
		MetricDataUnit.add("Elapsed Time");
		MetricDataUnit.add("Elapsed Time Waiting For Input Average");
		MetricDataUnit.add("Elapsed Time Waiting For Input");
		MetricDataUnit.add("CPU Processing Time Average");
		MetricDataUnit.add("CPU Processing Time");
				
		perIntervalCounterMetrics = new Vector();
		// Entries are display labels, not raw keys: TotalElapsedTime maps to "Elapsed Time" in
		// both cpuMetricMap and nodeMetricMap and that label is listed, while the node map's "CPU
		// Processing Time" is not.
		perIntervalCounterMetrics.add("MQ Errors Total");
		perIntervalCounterMetrics.add("Processing Errors Total");
		perIntervalCounterMetrics.add("Messages With Errors Total");
		perIntervalCounterMetrics.add("Disconnected Messages Dropped Total");
		perIntervalCounterMetrics.add("Messages Dropped Total");
		perIntervalCounterMetrics.add("Message Flow Backouts Total");
		perIntervalCounterMetrics.add("CPU Time");
		perIntervalCounterMetrics.add("Elapsed Time");
		perIntervalCounterMetrics.add("Message Flow Invocations Total");
		perIntervalCounterMetrics.add("Message Count Total");
		perIntervalCounterMetrics.add("Timeouts Total");
		perIntervalCounterMetrics.add("Node Invocation Total");
		perIntervalCounterMetrics.add("Message Flow Commits Total");
		perIntervalCounterMetrics.add("Message Flow Backouts Total");
	
		monitoringLevel = new HashMap();
		// Each level word maps to its first letter as a boxed Character, so "recommended" gives
		// 'r'; keys are lower case and HashMap lookups are case-sensitive, so "Full" returns null.
		monitoringLevel.put("minimum", new Character('m'));
		monitoringLevel.put("recommended", new Character('r'));
		monitoringLevel.put("never", new Character('n'));
		monitoringLevel.put("full", new Character('f'));
		
		MFCalculatedMetrics = new ArrayList();
		// Some entries, such as this one and "CPU Processing Time Average", are values of none of
		// the maps above, whereas "Message Size Average" and the two Average keys of cpuMetricMap
		// are.
		MFCalculatedMetrics.add("Message Flow Invocations Total");
		MFCalculatedMetrics.add("CPU Time Average");
		MFCalculatedMetrics.add("Elapsed Time Average");
		MFCalculatedMetrics.add("CPU Time Waiting For Input Average");
		MFCalculatedMetrics.add("Elapsed Time Waiting For Input Average");
		MFCalculatedMetrics.add("Message Size Average");
		MFCalculatedMetrics.add("Elapsed Time Average");
		MFCalculatedMetrics.add("CPU Processing Time Average");
		
		cipherMap = new HashMap();
		// Maps short cipher spec names to suite names of the SSL_RSA_ form; several keys share a
		// value, for example TRIPLE_DES_SHA_US and TLS_RSA_WITH_3DES_EDE_CBC_SHA both give
		// SSL_RSA_WITH_3DES_EDE_CBC_SHA, so reversing the map loses which key was used.
		cipherMap.put("NULL_MD5", "SSL_RSA_WITH_NULL_MD5");
		cipherMap.put("NULL_SHA", "SSL_RSA_WITH_NULL_SHA");
		cipherMap.put("RC4_MD5_EXPORT", "SSL_RSA_EXPORT_WITH_RC4_40_MD5");
		cipherMap.put("RC4_MD5_US", "SSL_RSA_WITH_RC4_128_MD5");
		cipherMap.put("RC4_SHA_US", "SSL_RSA_WITH_RC4_128_SHA");
		cipherMap.put("RC2_MD5_EXPORT", "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5");
		cipherMap.put("DES_SHA_EXPORT", "SSL_RSA_WITH_DES_CBC_SHA");
		cipherMap.put("RC4_56_SHA_EXPORT1024", "SSL_RSA_EXPORT1024_WITH_RC4_56_SHA");
		cipherMap.put("DES_SHA_EXPORT1024", "SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA");
		cipherMap.put("TRIPLE_DES_SHA_US", "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
		cipherMap.put("TLS_RSA_WITH_AES_128_CBC_SHA", "SSL_RSA_WITH_AES_128_CBC_SHA");
		cipherMap.put("TLS_RSA_WITH_AES_256_CBC_SHA", "SSL_RSA_WITH_AES_256_CBC_SHA");
		cipherMap.put("TLS_RSA_WITH_DES_CBC_SHA", "SSL_RSA_WITH_DES_CBC_SHA");
		cipherMap.put("TLS_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
		cipherMap.put("FIPS_WITH_DES_CBC_SHA", "SSL_RSA_FIPS_WITH_DES_CBC_SHA");
		cipherMap.put("FIPS_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA");


		executionGroupArch = new HashMap();
		// Keys are strings, so a lookup must use "64" and not the Integer 64; an unlisted code
		// such as "16" returns null, and only "0" gives "Default".
		executionGroupArch.put("32", "32-bit");
		executionGroupArch.put("64", "64-bit");
		executionGroupArch.put("0", "Default");
		
		jmsQueus = new ArrayList();
		// ArrayList.contains compares with equals, so the full dotted name and its case must
		// match; the bare prefix SYSTEM.JMS. matches no entry.
		jmsQueus.add("SYSTEM.JMS.ADMIN.QUEUE");
		jmsQueus.add("SYSTEM.JMS.D.CC.SUBSCRIBER.QUEUE");
		jmsQueus.add("SYSTEM.JMS.D.SUBSCRIBER.QUEUE");
		jmsQueus.add("SYSTEM.JMS.MODEL.QUEUE");
		jmsQueus.add("SYSTEM.JMS.ND.CC.SUBSCRIBER.QUEUE");
		jmsQueus.add("SYSTEM.JMS.ND.SUBSCRIBER.QUEUE");
		jmsQueus.add("SYSTEM.JMS.ND.SUBSCRIBER.WILY.MBBROKER");
		jmsQueus.add("SYSTEM.JMS.ND.SUBSCRIBER.WILY.MBMSGFLOW");
		jmsQueus.add("SYSTEM.JMS.PS.STATUS.QUEUE");
		jmsQueus.add("SYSTEM.JMS.REPORT.QUEUE");

	}
}
