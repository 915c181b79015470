/*
 * Subscribes over WebSphere MQ JMS to the broker's statistics snapshot topics for each monitored
 * execution group, parses each published XML report, and sends message flow and node metrics to a
 * metric tree. The constructor builds the topic list, then creates the connection factory,
 * connection and session through initMBTreeMsgflowStatistics. run() then registers one subscriber
 * per topic, each with its own MFSMsgListener, and idles until setInterupt() is called; after that
 * it closes the session and the connection. The listener writes the outer fields broker,
 * execution, msgf_prx, metricSet and nodeXmlTag, and reportLongValue and reportStringValue read
 * them to build metric paths. errorExist records failed setup or a forced stop.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor;

import com.ibm.broker.config.proxy.AdministeredObject;
import com.ibm.broker.config.proxy.ConfigManagerProxy;
import com.ibm.broker.config.proxy.ConfigManagerProxyPropertyNotInitializedException;
import com.ibm.jms.JMSTextMessage;
import com.ibm.mq.jms.JMSC;
import com.ibm.mq.jms.MQTopicConnectionFactory;
import com.dorratra.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Runs as its own thread so run() can keep the subscribers open while the caller goes on; the
 * connection is already created during construction, so setup failures show in isErrorExist()
 * before start() is called.
 */
public class MBTreeMsgflowStatistics extends Thread {
	static Logger logger = Logger.getLogger(MBTreeMsgflowStatistics.class);
	private BrokerProperties properties;
	private AdministeredObject adminObject;
	private MBXMLDataParser parser;
	private String host;
	private int port;
	private String queueManager;
	private boolean nodeStatistics;
	private Vector nodeTypes;
	/**
	 * Topic strings of the form $SYS/Broker/<broker>/StatisticsAccounting/SnapShot/<execution
	 * group>/#; run() creates subs[i] for topics.get(i), so the two stay index-aligned.
	 */
	private Vector topics;

	private TopicSession topicSession;
	private TopicConnection topicConnection;
	private TopicSubscriber[] subs;
	private String configuration;
	private String msgf_prx;
	private String broker;
	private String execution;
	private String metricGroup = "";
	/**
	 * Both tags are filled by getXmlTag from the raw report text and then handed to the parser.
	 */
	private String msgflXmlTag;
	private String nodeXmlTag;
	private HashMap metricSet;
	private ArrayList nodeMetric;
	private String exegUUID = "";
	private String jms_cipherSpec;
	private String channel;
	private String brokerIdentifier;
	private String brokerName;
	private ExecutionGroupTracer execGrpTracer;

	private String wmbName;
	private String adminObjectName;
	/**
	 * Polled by run() only once every 30 seconds, so shutdown can trail the request by up to that
	 * long.
	 */
	private boolean interupt = false;

	/**
	 * Requests the subscriber thread to stop and close its JMS objects.
	 */
	public void setInterupt() {
		this.interupt = true;
	}

	/**
	 * Set when there are no monitored execution groups, when JMS setup or the admin object name
	 * lookup fails, or by forceEndThread().
	 */
	private boolean errorExist=false;

	public boolean isErrorExist() {
		return errorExist;
	}

	public ExecutionGroupTracer getExecGrpTracer() {
		return execGrpTracer;
	}

	public void setExecGrpTracer(ExecutionGroupTracer execGrpTracer) {
		this.execGrpTracer = execGrpTracer;
	}

	/**
	 * Closes the connection from the caller's thread; under JMS this also closes its session and
	 * subscribers. The references are then dropped, so the objects cannot be used again after this
	 * call.
	 */
	public void forceEndThread() {
		logger.debug("forceEndThread");
		errorExist=true;
		topics = null;
		try {
			if (topicConnection != null) {
				topicConnection.close();
			}
		} catch (JMSException e) {
			logger.debug("Unable to close JMS objects");
		}
		topicSession = null;
		topicConnection = null;
		subs = null;
	}

	/**
	 * Takes its connection settings and broker identity from the per-queue-manager properties, and
	 * takes monitoring options from the shared BrokerProperties.
	 */
	public MBTreeMsgflowStatistics(QueueManagerProperties qmProperties,
			String threadName) {

		super(threadName);
		adminObject = qmProperties.getBrokerProxyObject();
		properties = BrokerProperties.getInstance();
		parser = new MBXMLDataParser();

		host = qmProperties.getHostName();
		port = qmProperties.getPort();
		channel = qmProperties.getChannelName();
		queueManager = qmProperties.getQueueManagerName();
		nodeStatistics = properties.getMF_Node_Statistics();
		nodeTypes = properties.getNodeList();
		brokerIdentifier = qmProperties.getBrokerIdentifier();
		execGrpTracer = qmProperties.getExecutionGroupThread();
		brokerName = qmProperties.getBrokerName();

		boolean jmsSSLEnabled = qmProperties.getEnableJMSSSL();
		initMBTreeMsgflowStatistics(jmsSSLEnabled);
		// Must come after initMBTreeMsgflowStatistics, because configuration is assigned only
		// there. For V7, host replaces the admin object name as the second element of every metric
		// path, and the product name gains a trailing space.
		wmbName = "WebSphere Message Broker";
		adminObjectName = configuration;
		if (properties.isWmbV7()) {
			wmbName = "WebSphere Message Broker ";
			adminObjectName = host;
		}

	}

	/**
	 * Reads connection settings from the global BrokerProperties; brokerIdentifier, brokerName and
	 * execGrpTracer are not set here, so setExecGrpTracer must be called before any message
	 * arrives.
	 */
	public MBTreeMsgflowStatistics(ConfigManagerProxy cnfMngr, String threadName) {
		super(threadName);
		adminObject = cnfMngr;
		properties = BrokerProperties.getInstance();
		parser = new MBXMLDataParser();

		host = properties.getJmsHost();
		port = properties.getJmsPort();
		queueManager = properties.getJmsQmgr();
		channel = properties.getJmsChannel();
		nodeStatistics = properties.getMF_Node_Statistics();
		nodeTypes = properties.getNodeList();

		boolean jmsSSLEnabled = properties.isEnableJMSSSL();
		initMBTreeMsgflowStatistics(jmsSSLEnabled);
		wmbName = "WebSphere Message Broker";
		adminObjectName = configuration;
		if (properties.isWmbV7()) {
			wmbName = "WebSphere Message Broker ";
			adminObjectName = host;
		}

	}

	/**
	 * Builds the topic list, then the factory, connection and session. It returns early with
	 * topics still null when no execution group is monitored.
	 */
	private void initMBTreeMsgflowStatistics(boolean jmsSSLEnabled) {
		int index = -1;

		// Needed for topic string
		BrokerList brokerlist = BrokerList.getInstance();
		Vector v_exec_grp = brokerlist.getMonitoredExecutionGroups();
		if (v_exec_grp.size() == 0) {
			logger.info("No Execution groups to monitor.");
			errorExist=true;
			return;
		}
		this.topics = new Vector();

		for (int i = 0; i < v_exec_grp.size(); i++) {
			index++;

			// Entries look like "BRK1&default", which gives broker BRK1 and group default; an
			// entry without '&' throws ArrayIndexOutOfBoundsException, and nothing in this method
			// catches it.
			String exec_grp_all = (String) v_exec_grp.elementAt(i);
			String[] brk_and_exec = exec_grp_all.split("&");
			String brokername = brk_and_exec[0];
			String exec_grp = brk_and_exec[1];
			String monitoringLevel = "";
			boolean addBroker = false;

			if (properties.isWmbV7()) {
				// For WMB >= 7 brokername is the BrokerList id, not the broker label
				monitoringLevel = brokerlist
						.getMsgFlwMonitoringLevelOnOneBroker(brokerIdentifier);
				// In V7 only entries matching this instance's broker identifier are subscribed,
				// with the broker label put into the topic; other entries are still logged below
				// but add no topic.
				if (brokername.equalsIgnoreCase(brokerIdentifier)) {
					brokername = brokerName;
					addBroker = true;
				}
			} else {
				monitoringLevel = brokerlist
						.getMsgFlwMonitoringLevelOnOneBroker(brokername);
			}

			// A "never" level, in any letter case, leaves the group out of the subscriptions.
			if (!monitoringLevel.equalsIgnoreCase("never")) {
				if (properties.isWmbV7() && addBroker) {
					this.topics.add("$SYS/Broker/" + brokername
							+ "/StatisticsAccounting/SnapShot/" + exec_grp
							+ "/#");
				} else if (!properties.isWmbV7()) {
					this.topics.add("$SYS/Broker/" + brokername
							+ "/StatisticsAccounting/SnapShot/" + exec_grp
							+ "/#");
				}
				logger.debug("Topic = $SYS/Broker/" + brokername
						+ "/StatisticsAccounting/SnapShot/" + exec_grp + "/#");

			}
		}

		try {
			// Read inside the try because getName can throw
			// ConfigManagerProxyPropertyNotInitializedException, which is handled below.
			this.configuration = adminObject.getName();
			MQTopicConnectionFactory factory = new MQTopicConnectionFactory();

			if (jmsSSLEnabled) {
				this.jms_cipherSpec = properties.getJMSCipherSpec();
				factory.setSSLCipherSuite(this.jms_cipherSpec);
			}

			// Uses client TCP/IP transport; the channel is set only when it is non-empty,
			// otherwise the factory default is used.
			factory.setTransportType(JMSC.MQJMS_TP_CLIENT_MQ_TCPIP);
			factory.setHostName(host);
			factory.setPort(port);
			factory.setQueueManager(queueManager);
			if (!channel.equalsIgnoreCase("")) {
				factory.setChannel(channel);
			}

			if (properties.isWmbV7()) {
				factory.setBrokerVersion(JMSC.MQJMS_BROKER_V2);
				if (!channel.equalsIgnoreCase("")) {
					factory.setChannel(channel);
				}
			} else {
				factory.setBrokerVersion(JMSC.MQJMS_BROKER_V2);
			}

			// Fixed subscriber queue for all instances, with outcome notification enabled on the
			// factory.
			factory.setBrokerSubQueue("SYSTEM.JMS.ND.SUBSCRIBER.WILY.MBMSGFLOW");
			factory.setOutcomeNotification(true);

			this.topicConnection = factory.createTopicConnection();
			// For WMB V7 the connection is started once the subscribers are registered
			if (!properties.isWmbV7()) {
				topicConnection.start();
			}

			this.topicSession = (TopicSession) this.topicConnection
					.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// If every group was at level "never", the array has length zero and run() registers
			// no subscriber.
			subs = new TopicSubscriber[this.topics.size()];

		} catch (JMSException e) {
			// Closes the connection before the session, and ignores close errors; the fields still
			// refer to the closed objects afterwards.
			errorExist=true;
			sendErrorMessage(e);
			// Releasing resources in case an exception occurs
			try {
				if (this.topicConnection != null) {
					this.topicConnection.close();
				}
				if (this.topicSession != null) {
					this.topicSession.close();
				}
			} catch (JMSException e1) {
			}
		} catch (ConfigManagerProxyPropertyNotInitializedException e) {
			errorExist=true;
			logger.error(e.getMessage());
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

	}

	/**
	 * The outer while(true) runs once: it creates the subscribers, starts the connection for V7,
	 * waits for setInterupt(), closes the JMS objects and leaves through the break.
	 */
	public void run() {

		try {
			while (true) {
				Topic topic;

				for (int i = 0; i < this.topics.size(); i++) {
					topic = this.topicSession.createTopic(topics.get(i)
							.toString());
					this.subs[i] = this.topicSession.createSubscriber(topic);
					MFSMsgListener msfMsgListener = new MFSMsgListener();
					this.subs[i].setMessageListener(msfMsgListener);
				}

				if (properties.isWmbV7()) {
					topicConnection.start();
				}
				// Keep the subscribers alive until setInterupt() is called
				while (!interupt) {
					// A Thread.interrupt() ends this sleep with InterruptedException, which
					// reaches the generic catch below; that catch logs it but does not close the
					// session or connection.
					Thread.sleep(30000);
				}

				logger.error("Interrupted..Closing JMS Objects.");
				if (this.topicSession != null) {
					this.topicSession.close();
				}
				if (this.topicConnection != null) {
					this.topicConnection.close();
				}
				break;

			}

		} catch (JMSException e) {
			sendErrorMessage(e);
			try {
				logger.error("Error occurred  in JMS operation.Closing JMS objects...");
				if (this.topicSession != null) {
					this.topicSession.close();
				}
				if (this.topicConnection != null) {
					this.topicConnection.close();
				}
			} catch (JMSException ex) {
				logger.debug("Unable to close JMS objects");
				this.topicConnection = null;
				this.topicSession = null;
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		MFSMsgListener msfMsgListener;
		msfMsgListener = null;
		logger.error("MBTreeMsgflowStatistics thread ended.");
	}

	public class MFSMsgListener implements MessageListener {

		/**
		 * Handles one snapshot: it reports per-flow metrics, derives invocation totals and
		 * averages, and reports node statistics when they are enabled. Any other message type is
		 * ignored, and any failure drops the rest of this message.
		 */
		public void onMessage(Message msg) {
			BytesMessage tmsg = null;
			JMSTextMessage jmsg = null;
			long commitCount = 0;
			long backoutCount = 0;
			long messageflowInvocationTotal = 0;
			long cpuTimeWaitingforInputTotal = 0;
			long elapsedTimeWaitingInputTotal = 0;
			long messageSizeTotal = 0;
			long CUPTimeTotal = 0;
			long elapsedTimeTotal = 0;
			try {

				String data = null;
				boolean bMsg = false;

				// bMsg is assigned only when the first test fails, so it is true exactly when the
				// message is a BytesMessage.
				if (msg instanceof JMSTextMessage
						|| (bMsg = (msg instanceof BytesMessage))) {
					if (bMsg)
					{
						tmsg = (BytesMessage) msg;
						byte[] bytes = new byte[(int) tmsg.getBodyLength()];
						tmsg.readBytes(bytes);// Reading bytes into array
						// new String(bytes) decodes with the platform default charset.
						data = new String(bytes);// Creating a string from
													// bytes
					} else {
						jmsg = (JMSTextMessage) msg;
						data = jmsg.getText();
					}

					getXmlTag(data);
					metricSet = parser.getMetricMap(msgflXmlTag);// Returns a
																	// Metric-Value
																	// map

					broker = metricSet.get("BrokerLabel").toString();
					execution = metricSet.get("ExecutionGroupName").toString();
					msgf_prx = metricSet.get("MessageFlowName").toString();
					exegUUID = metricSet.get("ExecutionGroupUUID").toString();

					logger.debug("broker: " + broker + " -- execGroup: "
							+ execution + " -- MsgFlow " + msgf_prx);

					execGrpTracer.updateMsgFlowTable(broker + "\t" + execution
							+ "\t" + msgf_prx);

					// Unlike reportLongValue, this path uses the execution group name without
					// MBTreeUtil.replace.
					String path = wmbName + "|" + adminObjectName + "|"
							+ broker + "|" + "Execution Groups" + "|"
							+ execution + "|" + "Message Flows" + "|"
							+ msgf_prx + ":" + "Statistics Reported";

					MBTreeUtil.sendStringMetric(path, "true");

					// Requires both the setting and a NodeStatistics section found by getXmlTag
					// for this message.
					if (nodeStatistics) {
						if (nodeXmlTag != null) {
							nodeMetric = parser.getNodeMetricMap(nodeXmlTag);
							showNodeStatistics();
						}
					}

					// Each key is checked against the message, CPU, error and commit maps in that
					// order, and the first match sets the group and the display name; keys
					// matching none, such as the four identity keys, are neither parsed nor
					// reported.
					Iterator metricNames = metricSet.keySet().iterator();

					while (metricNames.hasNext()) {
						String metricName = metricNames.next().toString();
						String value = metricSet.get(metricName).toString();
						long longValue = 0;
						metricGroup = "";

						// Classifying Metrics
						if (MetricNameConstant.messageMetricMap
								.containsKey(metricName)) {
							metricGroup = "Message Statistics";
							metricName = MetricNameConstant.messageMetricMap
									.get(metricName).toString();
						} else if (MetricNameConstant.cpuMetricMap
								.containsKey(metricName)) {
							metricGroup = "Performance";
							metricName = MetricNameConstant.cpuMetricMap.get(
									metricName).toString();
						} else if (MetricNameConstant.errorMetricMap
								.containsKey(metricName)) {
							metricGroup = "Errors";
							metricName = MetricNameConstant.errorMetricMap.get(
									metricName).toString();
						} else if (MetricNameConstant.commitMetricMap
								.containsKey(metricName)) {
							metricGroup = "Message Flow Invocations";
							metricName = MetricNameConstant.commitMetricMap
									.get(metricName).toString();
						}

						if (!metricGroup.equals("")) {// If metricName is one of
														// the interested name
														// then-
							longValue = Long.parseLong(value);
							reportLongValue(metricGroup, metricName, longValue);// Reporting

							// Totals are kept under their display names so the averages below can
							// be computed after the loop.
							if (metricName.equals("Message Size Total")) {
								messageSizeTotal = longValue;
							} else if (metricName.equals("CPU Time")) {
								CUPTimeTotal = longValue;
							} else if (metricName.equals("Elapsed Time")) {
								elapsedTimeTotal = longValue;
							} else if (metricName
									.equals("Message Flow Commits Total")) {
								commitCount = longValue;
							} else if (metricName
									.equals("Message Flow Backouts Total")) {
								backoutCount = longValue;
							} else if (metricName
									.equals("CPU Time Waiting For Input")) {
								cpuTimeWaitingforInputTotal = longValue;
							} else if (metricName
									.equals("Elapsed Time Waiting For Input")) {
								elapsedTimeWaitingInputTotal = longValue;
							}
						}
						metricGroup = "";
					}
					// Invocations are commits plus backouts; for example, 8 commits, 2 backouts
					// and a CPU Time of 5000 give 10 invocations and a CPU Time Average of 500,
					// using integer division.
					messageflowInvocationTotal = commitCount + backoutCount;// Computing
																			// messageflowInvocationTotal.
					reportLongValue("Message Flow Invocations",
							"Message Flow Invocations Total",
							messageflowInvocationTotal);
					if (messageflowInvocationTotal != 0) {
						reportLongValue("Performance", "CPU Time Average",
								CUPTimeTotal / messageflowInvocationTotal);
						reportLongValue("Performance", "Elapsed Time Average",
								elapsedTimeTotal / messageflowInvocationTotal);
						reportLongValue("Performance",
								"CPU Time Waiting For Input Average",
								cpuTimeWaitingforInputTotal
										/ messageflowInvocationTotal);
						reportLongValue("Performance",
								"Elapsed Time Waiting For Input Average",
								elapsedTimeWaitingInputTotal
										/ messageflowInvocationTotal);

						reportLongValue("Message Statistics",
								"Message Size Average", messageSizeTotal
										/ messageflowInvocationTotal);

					} else {
						reportLongValue("Performance", "CPU Time Average", 0);
						reportLongValue("Performance", "Elapsed Time Average",
								0);
						reportLongValue("Performance",
								"CPU Time Waiting For Input Average", 0);
						reportLongValue("Message Statistics",
								"Message Size Average", 0);
						reportLongValue("Performance",
								"Elapsed Time Waiting For Input Average",
								elapsedTimeWaitingInputTotal);
					}

					messageSizeTotal = 0;
					CUPTimeTotal = 0;
					elapsedTimeTotal = 0;
					// Clearing matters only for this field, because getXmlTag assigns it only when
					// a report has node statistics; otherwise the next report would reuse the
					// previous one's nodes.
					nodeXmlTag = null;
				}
			} catch (JMSException ex) {
				sendErrorMessage(ex);
			} catch (Exception ex) {
				logger.error(ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	/**
	 * nodeMetric holds "name:value" strings, and "---" entries separate nodes. The first node's
	 * label and type are searched from index 0. Each separator switches to the label and type
	 * found from offset, which starts at the first separator and then grows by 12. For example, a
	 * first separator at 10 gives searches from 10, then from 22.
	 */
	private void showNodeStatistics() {
		long countOfInvocation = 0;
		long elapsedTimeTotal = 0;
		long cpuProcessingTimeTotal = 0;

		if (nodeMetric != null) {
			Iterator nodeMetricSet = nodeMetric.iterator();

			String nodeTitle = getNodeName(nodeMetric, 0);
			String nType = getNodeType(nodeMetric, 0);
			int offset = nodeMetric.indexOf("---");

			while (nodeMetricSet.hasNext()) {
				String temp = nodeMetricSet.next().toString();

				// "---" separates the metric blocks of consecutive nodes
				if (temp.indexOf("---") != -1) {
					nodeTitle = getNodeName(nodeMetric, offset);
					nType = getNodeType(nodeMetric, offset);
					offset += 12;
					continue;
				}

				// Splits at the first ':'; an entry without one throws
				// StringIndexOutOfBoundsException, which onMessage catches.
				String name = temp.substring(0, temp.indexOf(':'));
				String value = temp.substring(temp.indexOf(':') + 1);

				if (MetricNameConstant.nodeMetricMap.containsKey(name)) {
					name = MetricNameConstant.nodeMetricMap.get(name)
							.toString();
					String stripped_node_title = MBTreeUtil
							.replace(nodeTitle);
					// Only "Node Type" is sent as text; every other mapped node metric is parsed
					// as a long.
					if ((name.equalsIgnoreCase("Node Type")))
						reportStringValue("Node Statistics" + "|" + nType + "|"
								+ stripped_node_title, "Node Type", value);
					else
						reportLongValue("Node Statistics" + "|" + nType + "|"
								+ stripped_node_title, name,
								Long.parseLong(value));

					// Averages are reported again after each mapped metric, using the totals read
					// so far. The three totals are not reset at a "---" separator, so until a
					// node's own values are read, its averages use the previous node's totals.
					if (name.equals("Node Invocation Total")) {
						countOfInvocation = Long.parseLong(value);
					} else if (name.equals("CPU Processing Time")) {
						cpuProcessingTimeTotal = Long.parseLong(value);
					} else if (name.equals("Elapsed Time")) {
						elapsedTimeTotal = Long.parseLong(value);
					}
					if (countOfInvocation != 0) {
						reportLongValue("Node Statistics" + "|" + nType + "|"
								+ stripped_node_title, "Elapsed Time Average",
								(elapsedTimeTotal / countOfInvocation));
						reportLongValue("Node Statistics" + "|" + nType + "|"
								+ stripped_node_title,
								"CPU Processing Time Average",
								(cpuProcessingTimeTotal / countOfInvocation));
					} else {
						reportLongValue("Node Statistics" + "|" + nType + "|"
								+ stripped_node_title,
								"CPU Processing Time Average", 0);
						reportLongValue("Node Statistics" + "|" + nType + "|"
								+ stripped_node_title, "Elapsed Time Average",
								elapsedTimeTotal);
					}
				}
			}
		}
	}

	/**
	 * Returns the text after the first ':' of the first entry at or after offset whose text
	 * contains "Label" anywhere, or "" if none does.
	 */
	private String getNodeName(ArrayList list, int offset) {
		try {
			Object[] nodeMetric = list.toArray();
			for (int i = offset; i < nodeMetric.length; ++i) {
				String metric = nodeMetric[i].toString();

				if (metric.indexOf("Label") != -1) {
					return metric.substring(metric.indexOf(':') + 1);
				}
			}
			return "";
		} catch (java.lang.ClassCastException ex) {
			logger.error(ex.getMessage());
			return "";
		}
	}

	/**
	 * Same search as getNodeName, matching "Type" anywhere in the entry text.
	 */
	private String getNodeType(ArrayList list, int offset) {
		try {
			Object[] nodeMetric = list.toArray();
			for (int i = offset; i < nodeMetric.length; ++i) {
				String metric = nodeMetric[i].toString();

				if (metric.indexOf("Type") != -1) {
					return metric.substring(metric.indexOf(':') + 1);
				}
			}
			return "";
		} catch (java.lang.ClassCastException ex) {
			logger.error(ex.getMessage());
			return "";
		}
	}

	/**
	 * msgflXmlTag runs from the first "<MessageFlow" up to the last "<Threads Number="; if either
	 * marker is missing, substring throws and onMessage drops the message. nodeXmlTag stops just
	 * before the first "</Nodes>".
	 */
	private void getXmlTag(String data) {

		msgflXmlTag = data.substring(data.indexOf("<MessageFlow"),
				data.lastIndexOf("<Threads Number="));
		if (nodeStatistics && data.indexOf("<NodeStatistics") != -1) {
			nodeXmlTag = data.substring(data.indexOf("<NodeStatistics"),
					data.indexOf("</Nodes>"));
		}

	}

	/**
	 * Builds the flow metric path from the current message's fields. Visibility is checked against
	 * brokerIdentifier for V7 and against the broker label otherwise. Keys in MetricDataUnit are
	 * divided by 1000 with integer division, so 2500 becomes 2. Per-interval counters go through
	 * Integer.parseInt, which throws for values outside the int range.
	 */
	private void reportLongValue(String metricGroup, String key, long value) {
		String stripped_execution = MBTreeUtil.replace(execution);
		String path = wmbName + "|" + adminObjectName + "|" + broker + "|"
				+ "Execution Groups" + "|" + stripped_execution + "|"
				+ "Message Flows" + "|" + msgf_prx + "|" + metricGroup + ":"
				+ key;

		String tempBroker = broker;
		if (properties.isWmbV7()) {
			tempBroker = brokerIdentifier;
		}
		if (!(MBMonitoringLevel.getMSGFLWMetricVisibility(tempBroker, key,
				metricGroup))) {
			logger.debug("Metric : " + key + " for " + tempBroker
					+ " is not visible in current Monitoring Level");
			return;
		}

		if (MetricNameConstant.MetricDataUnit.contains(key)) {
			value = value / 1000;
		}
		if (MetricNameConstant.perIntervalCounterMetrics.contains(key)) {
			MBTreeUtil.sendIntervalCounterMetric(path, Integer.parseInt(""
					+ value));
		} else {
			MBTreeUtil.sendNumericMetric(path, value);
		}
	}

	/**
	 * Same path and visibility check as reportLongValue, but the value is sent as text without
	 * scaling.
	 */
	private void reportStringValue(String metricGroup, String key, String data) {
		String stripped_execution = MBTreeUtil.replace(execution);
		String path = wmbName + "|" + adminObjectName + "|" + broker + "|"
				+ "Execution Groups" + "|" + stripped_execution + "|"
				+ "Message Flows" + "|" + msgf_prx + "|" + metricGroup + ":"
				+ key;

		String tempBroker = broker;
		if (properties.isWmbV7()) {
			tempBroker = brokerIdentifier;
		}
		if (!(MBMonitoringLevel.getMSGFLWMetricVisibility(tempBroker, key,
				metricGroup))) {
			logger.debug("Metric : " + key + " for " + tempBroker
					+ " is not visible in current Monitoring Level");
			return;
		}

		MBTreeUtil.sendStringMetric(path, data);
	}

	/**
	 * Chooses the log message from the exception text: the "2085" code together with
	 * SYSTEM.JMS.REPORT.QUEUE, both found past position 0, gives a warning naming the queue
	 * manager and its broker; MQJMS2008 or MQJMS2009 gives a connection-settings hint; anything
	 * else is logged as is.
	 */
	private void sendErrorMessage(JMSException e) {
		String err = e.getMessage();

		if (err.indexOf("2085") > 0
				&& err.indexOf("SYSTEM.JMS.REPORT.QUEUE") > 0) {
			String brokername = BrokerList.getInstance().getBrokerByQueueManager(
					this.queueManager);
			String err1 = "SYSTEM.JMS queues not defined on the queue manager ["
					+ this.queueManager + "] associated with the broker ["
					+ brokername + "]";
			logger.warn(err1);
			logger.warn("Message Flow Statistics will not be reported!");
			logger.debug(e.getMessage(), e);
		} else if (err.indexOf("MQJMS2009") >= 0
				|| err.indexOf("MQJMS2008") >= 0) {
			logger.error(e.getMessage());
			logger.error("JMS connection could not be established. Check your JMS connection properties.");
		} else
			logger.error(e.getMessage());
	}
}
