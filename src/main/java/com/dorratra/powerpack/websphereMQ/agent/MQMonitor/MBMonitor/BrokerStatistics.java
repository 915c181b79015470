/*
 * Subscribes over JMS to broker statistics publications for each monitored execution group and
 * forwards every metric value to the metric tree through MBTreeUtil. A constructor gathers the
 * connection settings, and initBrokerStatistics builds the topic list, the connection and the
 * session. run then attaches one BSMsgListener per topic and idles until setInterupt is called.
 * Each listener callback cuts the XML body into tag fragments and parses them with
 * MBXMLDataParser. It stores the broker and execution group names on the outer instance and then
 * calls reportValue, which reads those names back, so they are state shared across callbacks.
 * totalsThread separately sums the per-key arrays in all_last_metrics and reports broker-level
 * totals every 15 seconds.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor;

import com.ibm.broker.config.proxy.AdministeredObject;
import com.ibm.broker.config.proxy.ConfigManagerProxy;
import com.ibm.broker.config.proxy.ConfigManagerProxyPropertyNotInitializedException;
import com.ibm.mq.jms.JMSC;
import com.ibm.mq.jms.MQTopicConnectionFactory;
import com.dorratra.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * run uses the topic list, session and subscriber array that initialization leaves behind. Callers
 * can check isErrorExist before start; it is true when initialization found no execution groups or
 * hit a JMS or configuration-property error.
 */
public class BrokerStatistics extends Thread {
	static Logger logger = Logger.getLogger(BrokerStatistics.class);

	/**
	 * Shared by all instances. It maps a key whose text before the first '-' is a broker name to a
	 * long array of METRIC_ENTRIES values, which totalsThread reads and sums element by element.
	 */
	public static HashMap all_last_metrics = new HashMap();
	
	/**
	 * Length of every metric array used by saveLastMetric and totalsThread; it matches the index
	 * constants below, which run from 0 to 22.
	 */
	public static final int METRIC_ENTRIES = 23;

	/**
	 * Indexes 0-9 hold client statistics and 10-19 hold neighbour statistics, with the same ten
	 * metric kinds in the same order. Indexes 20-22 hold execution-group-wide counts. reportTotals
	 * maps each index back to its group and name.
	 */
	public static final int CS_METRIC_BYTESQUEUED = 0;
	public static final int CS_METRIC_BYTESSENT = 1;
	public static final int CS_METRIC_BYTESCUTTHRU = 2;
	public static final int CS_METRIC_BYTESRECEIVED = 3;
	public static final int CS_METRIC_BYTESDROPPED = 4;
	public static final int CS_METRIC_DSCNTBYTDROP = 5;
	public static final int CS_METRIC_MSGSSENT = 6;
	public static final int CS_METRIC_MSGSRECEIVED = 7;
	public static final int CS_METRIC_MSGSDROPPED = 8;
	public static final int CS_METRIC_DSCNTMSGDROP = 9;

	public static final int NS_METRIC_BYTESQUEUED = 10;
	public static final int NS_METRIC_BYTESSENT = 11;
	public static final int NS_METRIC_BYTESCUTTHRU = 12;
	public static final int NS_METRIC_BYTESRECEIVED = 13;
	public static final int NS_METRIC_BYTESDROPPED = 14;
	public static final int NS_METRIC_DSCNTBYTDROP = 15;
	public static final int NS_METRIC_MSGSSENT = 16;
	public static final int NS_METRIC_MSGSRECEIVED = 17;
	public static final int NS_METRIC_MSGSDROPPED = 18;
	public static final int NS_METRIC_DSCNTMSGDROP = 19;

	public static final int WS_METRIC_CLIENTCOUNT = 20;
	public static final int WS_METRIC_NEIBORCOUNT = 21;
	public static final int WS_METRIC_SUBSCOUNT = 22;

	/**
	 * Appended to the broker and execution group fragments so that each becomes a self-closing
	 * element the parser can read on its own.
	 */
	public static final String TAGEND = "/>";
	/**
	 * Start and end marker pairs bound substrings of the statistics XML. Each fragment runs from
	 * the first occurrence of its start marker to the last occurrence of its end marker, which is
	 * where the next section begins.
	 */
	public static final String MBT_STARTTAG_BROKER = "<Broker";
	public static final String MBT_ENDTAG_BROKER = "><ExecutionGroup uuid";

	public static final String MBT_STARTTAG_EXECGRP = "<ExecutionGroup";
	public static final String MBT_ENDTAG_EXECGRP = "><DynamicSubscriptionEngine>";
	public static final String MBT_STARTTAG_WIDESTAT = "<ExecutionGroupWideStatistics";
	public static final String MBT_ENDTAG_WIDESTAT = "<ClientStatistics";
	public static final String MBT_STARTTAG_CLIENTSTAT = "<ClientStatistics";
	public static final String MBT_ENDTAG_CLIENTSTAT = "<NeighbourStatistics";
	public static final String MBT_STARTTAG_NEIBORTSTAT = "<NeighbourStatistics";
	public static final String MBT_ENDTAG_NEIBORSTAT = "</ReportResponse";

	/**
	 * Group names compared in saveLastMetric; reportValue and reportTotal receive the same strings
	 * as literals.
	 */
	public static final String MBT_GROUP_WIDESTATS = "WideStatistics";
	public static final String MBT_GROUP_CLIENTSTATS = "ClientStatistics";
	public static final String MBT_GROUP_NEIBORSTATS = "NeighbourStatistics";

	/**
	 * Attribute names as they appear in the parsed statistics; timeStamp is the only one the
	 * wide-statistics loop skips.
	 */
	public static final String MBT_METRIC_TIMESTAMP = "timeStamp";
	public static final String MBT_METRIC_BYTESQUEUED = "bytesQueued";
	public static final String MBT_METRIC_BYTESSENT = "bytesSent";
	public static final String MBT_METRIC_BYTESCUTTHRU = "bytesCutThru";
	public static final String MBT_METRIC_BYTESRECEIVED = "bytesReceived";
	public static final String MBT_METRIC_BYTESDROPPED = "bytesDropped";
	public static final String MBT_METRIC_DSCNTBYTDROP = "disconnectBytesDropped";
	public static final String MBT_METRIC_MSGSSENT = "msgsSent";
	public static final String MBT_METRIC_MSGSRECEIVED = "msgsReceived";
	public static final String MBT_METRIC_MSGSDROPPED = "msgsDropped";
	public static final String MBT_METRIC_DSCNTMSGDROP = "disconnectMsgsDropped";

	public static final String MBT_METRIC_CLIENTCOUNT = "clientCount";
	public static final String MBT_METRIC_NEIBORCOUNT = "neighbourCount";
	public static final String MBT_METRIC_SUBSCOUNT = "subscriptionCount";

	public static final String MBT_NODE_BROKER_STATS = "Broker Statistics";

	/**
	 * One subscription topic per execution group whose broker is monitored. subs is sized to match
	 * and is filled index by index in run.
	 */
	private Vector topic_list;
	private TopicSubscriber[] subs;
	/**
	 * broker and execution are set by BSMsgListener from the latest message's label attributes and
	 * read by reportValue to build the metric path, so each callback must set them before
	 * reporting.
	 */
	private String broker;
	private String execution;
	private String configuration;
	private String host;
	private int port;
	private String channel;
	private String queueManager;

	private TopicSession topicSession;
	private TopicConnection topicConnection;
	private AdministeredObject adminObject;
	private BrokerProperties brokerProperties;

	/**
	 * The parser and this scratch map are reused by every listener callback; metricSet is
	 * overwritten once per parsed fragment.
	 */
	private MBXMLDataParser parser;
	private HashMap metricSet;

	private String jms_cipherSpec;

	/**
	 * True when initialization found nothing to monitor, hit a JMS or configuration-property
	 * error, or forceEndThread ran.
	 */
	private boolean errorExist = false;

	public boolean isErrorExist() {
		return errorExist;
	}

	/**
	 * Polled by run only between 30-second sleeps, so shutdown after setInterupt can lag by up to
	 * 30 seconds.
	 */
	private boolean interupt = false;

	public void setInterupt() {
		interupt = true;
	}

	/**
	 * Closes the connection, drops the references and marks the instance as failed; an already
	 * running run loop is not stopped by this.
	 */
	public void forceEndThread() {
		logger.debug("forceEndThread");
		errorExist = true;
		topic_list = null;
		try {
			if (topicConnection != null) {
				topicConnection.close();
			}
		} catch (JMSException e) {
			logger.debug("Unable to close JMS objects");
		}
		// References are cleared even when close failed, so later callers see no connection.
		topicSession = null;
		topicConnection = null;
		subs = null;
	}

    /**	 
     * Takes the JMS connection settings from the broker properties.
     */
    public BrokerStatistics(ConfigManagerProxy cnfMngr,String threadName) {
              
           // Copies host, port, queue manager and channel from the shared BrokerProperties before
           // initialization uses them. The config manager proxy becomes the administered object
           // whose name labels the metric path.
           super(threadName);
        	this.adminObject = cnfMngr;
        	this.brokerProperties = BrokerProperties.getInstance();
        	
        	 host = brokerProperties.getJmsHost();
             port = brokerProperties.getJmsPort();
             queueManager = brokerProperties.getJmsQmgr();
             channel= brokerProperties.getJmsChannel();
             boolean isJmsSSLEnabled = brokerProperties.isEnableJMSSSL();
        	 initBrokerStatistics(isJmsSSLEnabled);
         }
    /**
     * Takes the JMS connection settings from the queue manager properties.
     */		 
	public BrokerStatistics(QueueManagerProperties qmProperties,String threadName) {
		
		super(threadName);
		
		String monitoringLevel = null;

		// The queue manager's broker proxy serves as the administered object. The SSL switch comes
		// from the queue manager settings, but the cipher suite is still read from
		// BrokerProperties during initialization.
		this.adminObject = qmProperties.getBrokerProxyObject();
		this.brokerProperties = BrokerProperties.getInstance();

		host = qmProperties.getHostName();
		port = qmProperties.getPort();
		queueManager = qmProperties.getQueueManagerName();
		channel = qmProperties.getChannelName();
		boolean isJmsSSLEnabled = qmProperties.getEnableJMSSSL();
		initBrokerStatistics(isJmsSSLEnabled);
	}

	/**
	 * Builds the subscription topics, then the connection and session. On failure it logs, may set
	 * errorExist, and returns without throwing.
	 */
	private void initBrokerStatistics(boolean isJmsSSLEnabled) {
		String monitoringLevel = null; 
		int index = -1;
		BrokerList brokerlist = BrokerList.getInstance();

		Vector v_exec_grp = brokerlist.getMonitoredExecutionGroups();
		// With no execution groups the method returns before creating any JMS objects, leaving
		// topic_list, topicSession and subs null.
		if ((v_exec_grp.size()) == 0) {
			logger.info("No Execution groups to monitor.");
			errorExist = true;
			return;
		}

		topic_list = new Vector();
		for (int i = 0; i < v_exec_grp.size(); i++) {
			index++;
			String exec_grp_all = (String) v_exec_grp.elementAt(i);

			// Each entry has the form broker&group, so the split yields the broker at index 0 and
			// the execution group at index 1. An entry without '&' makes index 1 throw
			// ArrayIndexOutOfBoundsException.
			String brk_and_exec[] = exec_grp_all.split("&");

			String brokername = brk_and_exec[0];
			String exec_grp = brk_and_exec[1];

			monitoringLevel = brokerlist.getBrkStsMonitoringLevelOnOneBroker(brokername);
			// Brokers whose level is never (case-insensitive) get no topic. If every broker is at
			// never, the list stays empty and run subscribes to nothing.
			if (!monitoringLevel.equalsIgnoreCase("never")) {
				// For broker B1 and group EG1 the topic is
				// $SYS/Broker/B1/ExecutionGroup/EG1/Statistics/#, where the trailing # wildcard
				// matches every subtopic beneath Statistics.
				topic_list.add("$SYS/Broker" + "/" + brokername + "/" + "ExecutionGroup"
						+ "/" + exec_grp + "/" + "Statistics" + "/" + "#");
				logger.debug("Topic = " + "$SYS/Broker" + "/" + brokername + "/" + "ExecutionGroup"
						+ "/" + exec_grp + "/" + "Statistics" + "/" + "#" );
			}
		}

		try {
			// The administered object's name becomes the second path segment in reportValue and
			// reportTotal. On version 7 brokers the host is used there instead.
			configuration = adminObject.getName();
			parser = new MBXMLDataParser();
			MQTopicConnectionFactory factory = new MQTopicConnectionFactory();

			if ( brokerProperties.isWmbV7() )
          	{
          		if ( !channel.equalsIgnoreCase("")) {
          			factory.setChannel( channel );
          		}
          	}

			// SSL is enabled here only by setting a cipher suite on the factory.
			if(isJmsSSLEnabled)
			{
				jms_cipherSpec = brokerProperties.getJMSCipherSpec();
				factory.setSSLCipherSuite(jms_cipherSpec);
			}

			//set the JMS connection parameters
			factory.setTransportType( JMSC.MQJMS_TP_CLIENT_MQ_TCPIP );
			// The factory uses client transport over TCP/IP to host:port on the named queue
			// manager. Broker version V2 and the named subscriber queue route publish/subscribe
			// through the broker.
			factory.setHostName(host);
			factory.setPort(port);
			factory.setQueueManager(queueManager);
			factory.setChannel(channel);
			factory.setBrokerVersion(JMSC.MQJMS_BROKER_V2);
			factory.setOutcomeNotification(true);
			factory.setBrokerSubQueue("SYSTEM.JMS.ND.SUBSCRIBER.WILY.MBBROKER");

			this.topicConnection = factory.createTopicConnection();  
			// For brokers other than version 7, delivery starts here, before any listener exists.
			// For version 7, run starts the connection only after every subscriber has its
			// listener.
			if ( !brokerProperties.isWmbV7() ){
				this.topicConnection.start();
			}
			this.topicSession = (TopicSession) this.topicConnection.createSession( false,
					TopicSession.AUTO_ACKNOWLEDGE );

			// Sized to the topic count; run fills one slot per topic in the same order.
			subs = new TopicSubscriber[topic_list.size()];
		} catch (JMSException e) {
			// Connection failures are classified and logged by sendErrorMessage. Any partly opened
			// connection is then closed, and close errors are ignored.
			errorExist = true;
			sendErrorMessage(e);
			try {
				if (topicConnection != null)
					topicConnection.close();
			} catch (JMSException e1) {
			}

		}catch (ConfigManagerProxyPropertyNotInitializedException e) {
			logger.error(e.getMessage());
			errorExist = true;
		}catch (Exception e) {
			logger.error(e.getMessage());
		}
		
		
	}

	/**
	 * Registers one listener per topic, then parks this thread while JMS delivers messages to the
	 * listeners asynchronously. The metric work happens inside onMessage, not in this loop.
	 */
	public void run() {
		try {
			for (int i = 0; i < topic_list.size(); i++) {
				Topic topic = topicSession.createTopic(topic_list.get(i)
						.toString());

				subs[i] = topicSession.createSubscriber(topic);
				// Each subscriber gets its own listener instance, but all of them write the same
				// outer broker, execution and metricSet fields.
				BSMsgListener MsgListener = this.new BSMsgListener();  
				subs[i].setMessageListener(MsgListener);
			}
			
			if ( brokerProperties.isWmbV7() )
				this.topicConnection.start();
			while (!interupt) {
				sleep(30000);
			}
			logger.error("Interrupted..Closing JMS Objects.");
			// The session is closed before its connection. A JMSException here falls into the
			// handler below, which repeats the closes.
			if(topicSession != null)
				topicSession.close();
			if(topicConnection != null)
				topicConnection.close();
			
		} catch (JMSException e) {

			sendErrorMessage(e);
			try {
				logger
						.error("Error occurred in JMS operation.Closing JMS objects...");
				if (topicSession != null)
					topicSession.close();
				if (topicConnection != null)
					topicConnection.close();
			} catch (JMSException ex) {
				logger.debug("Unable to close JMS objects");
				// On close failure the references are dropped so no later code retries a close on
				// them.
				topicConnection = null;
				topicSession = null;
			}
      } catch ( Exception e1 )
      {
		  logger.error(e1.getMessage());		  
	  }

      BSMsgListener MsgListener = null;
		logger.error("BrokerStatistics thread ended.");
	}

	/**
	 * Translates the group and metric name through brokerPerformanceMetricMap, so both must be
	 * keys there or toString throws NullPointerException. Example: broker B1, execution group EG1,
	 * configuration CM, group ClientStatistics and key msgsSent give WebSphere Message
	 * Broker|CM|B1|Execution Groups|<EG1 after MBTreeUtil.replace>|Broker Statistics|<mapped
	 * group>:<mapped metric>. On version 7 the first segment gains a trailing space and the host
	 * replaces CM.
	 */
	private void reportValue(String metricGroup, String key, long value) {
		String metricGrpFormatted = MetricNameConstant.brokerPerformanceMetricMap
				.get(metricGroup).toString();
		String hdr = MetricNameConstant.brokerPerformanceMetricMap.get(key)
				.toString();
		String stripped_execution = MBTreeUtil.replace(execution);
		String wmbName = "WebSphere Message Broker";
		String adminObjectName = configuration;
		
		if (brokerProperties.isWmbV7()) {
			wmbName = "WebSphere Message Broker ";
			adminObjectName = host;
		}
		
		String path = wmbName
				+ "|" + adminObjectName + "|" + broker
				+ "|" + "Execution Groups" + "|"
				+ stripped_execution + "|" + MBT_NODE_BROKER_STATS + "|"
				+ metricGrpFormatted + ":" + hdr;

		// Report only if monitoring level allows
		if (!MBMonitoringLevel.getBRKMetricVisibility(broker, hdr)) {
			logger.debug("Metric : " + key + " for " + broker
					+ " is not visible in current Monitoring Level");
			return;
		}

		// Metrics listed as per-interval counters are narrowed to int through their decimal
		// string, so a value outside the int range makes parseInt throw NumberFormatException. All
		// other metrics are sent as long.
		if (MetricNameConstant.perIntervalCounterMetrics.contains(hdr)) {
			MBTreeUtil.sendIntervalCounterMetric(path, Integer.parseInt(""
					+ value));
		} else {
			MBTreeUtil.sendNumericMetric(path, value);
		}
	}

	/**
	 * Stores one parsed value into the slot for its group and metric, matching both names
	 * case-insensitively; an unknown group or name leaves the array unchanged. metrics needs at
	 * least METRIC_ENTRIES elements. Example: group clientstatistics with name MSGSSENT writes
	 * index 6, and the same name under NeighbourStatistics writes index 16.
	 */
	public void saveLastMetric(long[] metrics, String statsgroup,
			String metricName, long longValue) {
		if (statsgroup.equalsIgnoreCase(MBT_GROUP_NEIBORSTATS)) {
			if (metricName.equalsIgnoreCase(MBT_METRIC_BYTESCUTTHRU)) {
				metrics[BrokerStatistics.NS_METRIC_BYTESCUTTHRU] = longValue;
			} else if (metricName.equalsIgnoreCase(MBT_METRIC_BYTESDROPPED)) {
				metrics[BrokerStatistics.NS_METRIC_BYTESDROPPED] = longValue;
			} else if (metricName.equalsIgnoreCase(MBT_METRIC_BYTESQUEUED)) {
				metrics[BrokerStatistics.NS_METRIC_BYTESQUEUED] = longValue;
			} else if (metricName.equalsIgnoreCase(MBT_METRIC_BYTESRECEIVED)) {
				metrics[BrokerStatistics.NS_METRIC_BYTESRECEIVED] = longValue;
			} else if (metricName.equalsIgnoreCase(MBT_METRIC_BYTESSENT)) {
				metrics[BrokerStatistics.NS_METRIC_BYTESSENT] = longValue;
			} else if (metricName.equalsIgnoreCase(MBT_METRIC_DSCNTBYTDROP)) {
				metrics[BrokerStatistics.NS_METRIC_DSCNTBYTDROP] = longValue;
			} else if (metricName.equalsIgnoreCase(MBT_METRIC_DSCNTMSGDROP)) {
				metrics[BrokerStatistics.NS_METRIC_DSCNTMSGDROP] = longValue;
			} else if (metricName.equalsIgnoreCase(MBT_METRIC_MSGSDROPPED)) {
				metrics[BrokerStatistics.NS_METRIC_MSGSDROPPED] = longValue;
			} else if (metricName.equalsIgnoreCase(MBT_METRIC_MSGSRECEIVED)) {
				metrics[BrokerStatistics.NS_METRIC_MSGSRECEIVED] = longValue;
			} else if (metricName.equalsIgnoreCase(MBT_METRIC_MSGSSENT)) {
				metrics[BrokerStatistics.NS_METRIC_MSGSSENT] = longValue;
			}
		} else if (statsgroup.equalsIgnoreCase(MBT_GROUP_CLIENTSTATS)) {
			if (metricName.equalsIgnoreCase(MBT_METRIC_BYTESCUTTHRU)) {
				metrics[BrokerStatistics.CS_METRIC_BYTESCUTTHRU] = longValue;
			} else if (metricName.equalsIgnoreCase(MBT_METRIC_BYTESDROPPED)) {
				metrics[BrokerStatistics.CS_METRIC_BYTESDROPPED] = longValue;
			} else if (metricName.equalsIgnoreCase(MBT_METRIC_BYTESQUEUED)) {
				metrics[BrokerStatistics.CS_METRIC_BYTESQUEUED] = longValue;
			} else if (metricName.equalsIgnoreCase(MBT_METRIC_BYTESRECEIVED)) {
				metrics[BrokerStatistics.CS_METRIC_BYTESRECEIVED] = longValue;
			} else if (metricName.equalsIgnoreCase(MBT_METRIC_BYTESSENT)) {
				metrics[BrokerStatistics.CS_METRIC_BYTESSENT] = longValue;
			} else if (metricName.equalsIgnoreCase(MBT_METRIC_DSCNTBYTDROP)) {
				metrics[BrokerStatistics.CS_METRIC_DSCNTBYTDROP] = longValue;
			} else if (metricName.equalsIgnoreCase(MBT_METRIC_DSCNTMSGDROP)) {
				metrics[BrokerStatistics.CS_METRIC_DSCNTMSGDROP] = longValue;
			} else if (metricName.equalsIgnoreCase(MBT_METRIC_MSGSDROPPED)) {
				metrics[BrokerStatistics.CS_METRIC_MSGSDROPPED] = longValue;
			} else if (metricName.equalsIgnoreCase(MBT_METRIC_MSGSRECEIVED)) {
				metrics[BrokerStatistics.CS_METRIC_MSGSRECEIVED] = longValue;
			} else if (metricName.equalsIgnoreCase(MBT_METRIC_MSGSSENT)) {
				metrics[BrokerStatistics.CS_METRIC_MSGSSENT] = longValue;
			}
		} else if (statsgroup.equalsIgnoreCase(MBT_GROUP_WIDESTATS)) {
			if (metricName.equalsIgnoreCase(MBT_METRIC_CLIENTCOUNT)) {
				metrics[BrokerStatistics.WS_METRIC_CLIENTCOUNT] = longValue;
			} else if (metricName.equalsIgnoreCase(MBT_METRIC_NEIBORCOUNT)) {
				metrics[BrokerStatistics.WS_METRIC_NEIBORCOUNT] = longValue;
			} else if (metricName.equalsIgnoreCase(MBT_METRIC_SUBSCOUNT)) {
				metrics[BrokerStatistics.WS_METRIC_SUBSCOUNT] = longValue;
			}
		}
	}

	/**
	 * Chooses a log level and text from substrings of the exception message. The 2085 code
	 * together with SYSTEM.JMS.REPORT.QUEUE is logged as a warning about missing SYSTEM.JMS
	 * queues, naming the broker found for this queue manager. MQJMS2008 or MQJMS2009 adds a hint
	 * to check connection properties, and anything else is logged as is.
	 */
	private void sendErrorMessage(JMSException e) {
		String err1;
		String err = e.getMessage();
		// Both tests use > 0, so a match at the very start of the message does not count.
		if (err.indexOf("2085") > 0 && err.indexOf("SYSTEM.JMS.REPORT.QUEUE") > 0) {
			String brokername = BrokerList.getInstance().getBrokerByQueueManager(queueManager);
			err1 = "SYSTEM.JMS queues not defined on the queue manager ["
					+ queueManager + "] associated with the broker ["
					+ brokername + "]";
			logger.warn(err1);
			logger.warn("Broker Statistics will not be reported!");
			logger.debug(e.getMessage(), (Throwable) e);

		} else if (err.indexOf("MQJMS2009") >= 0 || err.indexOf("MQJMS2008") >= 0) {

			logger.error(e.getMessage());
			logger.error("JMS connection could not be established. Check your JMS connection properties.");
		} else {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Loops forever: every 15 seconds it sums each index across all arrays in all_last_metrics and
	 * reports the 23 sums. It reads configuration, host and brokerProperties from the enclosing
	 * instance, so it can only be created through one.
	 */
	public class totalsThread extends Thread {

		totalsThread() {
		}

		public void run() {

			while (true) {
				// A fresh array on each pass, so totals never carry over between passes.
				long totals[] = new long[BrokerStatistics.METRIC_ENTRIES];

				for (int i = 0; i < BrokerStatistics.METRIC_ENTRIES; i++) {
					totals[i] = 0;
				}

				java.util.Iterator itr = all_last_metrics.keySet().iterator();
				String key;
				String broker = null;
				long[] metric;

				while (itr.hasNext()) {

					key = (String) itr.next();
					// The broker is the key text before the first '-', so key B1-EG1 gives B1, and
					// a key without '-' makes substring throw. Only the broker from the last key
					// iterated is passed to reportTotals; with an empty map, broker stays null and
					// every total is zero.
					broker = key.substring(0, key.indexOf('-'));
					metric = (long[]) all_last_metrics.get(key);
					for (int i = 0; i < BrokerStatistics.METRIC_ENTRIES; i++) {
						// Each stored array must have at least METRIC_ENTRIES elements.
						totals[i] += metric[i];
					}
				} // end of while
				reportTotals(broker, totals);

				try {
					// An interrupt during sleep is only logged, and the loop continues.
					sleep(15000);
				} catch (InterruptedException e) {
					logger.error(e.getMessage());
				}
			} // end of while(true)

		} // end of run

		/**
		 * The reverse of saveLastMetric: each index is turned back into its group and metric name
		 * literal and reported once. For example, index 16 reports NeighbourStatistics msgsSent.
		 */
		public void reportTotals(String broker, long[] metrics) {
			for (int i = 0; i < BrokerStatistics.METRIC_ENTRIES; i++) {
				long value = metrics[i];
				switch (i) {
				case BrokerStatistics.CS_METRIC_BYTESQUEUED:
					reportTotal("ClientStatistics", "bytesQueued", value, broker);
					break;
				case BrokerStatistics.CS_METRIC_BYTESSENT:
					reportTotal("ClientStatistics", "bytesSent", value, broker);
					break;
				case BrokerStatistics.CS_METRIC_BYTESCUTTHRU:
					reportTotal("ClientStatistics", "bytesCutThru", value, broker);
					break;
				case BrokerStatistics.CS_METRIC_BYTESRECEIVED:
					reportTotal("ClientStatistics", "bytesReceived", value, broker);
					break;
				case BrokerStatistics.CS_METRIC_BYTESDROPPED:
					reportTotal("ClientStatistics", "bytesDropped", value, broker);
					break;
				case BrokerStatistics.CS_METRIC_DSCNTBYTDROP:
					reportTotal("ClientStatistics", "disconnectBytesDropped", value, broker);
					break;
				case BrokerStatistics.CS_METRIC_MSGSSENT:
					reportTotal("ClientStatistics", "msgsSent", value, broker);
					break;
				case BrokerStatistics.CS_METRIC_MSGSRECEIVED:
					reportTotal("ClientStatistics", "msgsReceived", value, broker);
					break;
				case BrokerStatistics.CS_METRIC_MSGSDROPPED:
					reportTotal("ClientStatistics", "msgsDropped", value, broker);
					break;
				case BrokerStatistics.CS_METRIC_DSCNTMSGDROP:
					reportTotal("ClientStatistics", "disconnectMsgsDropped", value, broker);
					break;
				case BrokerStatistics.NS_METRIC_BYTESQUEUED:
					reportTotal("NeighbourStatistics", "bytesQueued", value, broker);
					break;
				case BrokerStatistics.NS_METRIC_BYTESSENT:
					reportTotal("NeighbourStatistics", "bytesSent", value, broker);
					break;
				case BrokerStatistics.NS_METRIC_BYTESCUTTHRU:
					reportTotal("NeighbourStatistics", "bytesCutThru", value, broker);
					break;
				case BrokerStatistics.NS_METRIC_BYTESRECEIVED:
					reportTotal("NeighbourStatistics", "bytesReceived", value, broker);
					break;
				case BrokerStatistics.NS_METRIC_BYTESDROPPED:
					reportTotal("NeighbourStatistics", "bytesDropped", value, broker);
					break;
				case BrokerStatistics.NS_METRIC_DSCNTBYTDROP:
					reportTotal("NeighbourStatistics", "disconnectBytesDropped", value, broker);
					break;
				case BrokerStatistics.NS_METRIC_MSGSSENT:
					reportTotal("NeighbourStatistics", "msgsSent", value, broker);
					break;
				case BrokerStatistics.NS_METRIC_MSGSRECEIVED:
					reportTotal("NeighbourStatistics", "msgsReceived", value, broker);
					break;
				case BrokerStatistics.NS_METRIC_MSGSDROPPED:
					reportTotal("NeighbourStatistics", "msgsDropped", value, broker);
					break;
				case BrokerStatistics.NS_METRIC_DSCNTMSGDROP:
					reportTotal("NeighbourStatistics", "disconnectMsgsDropped", value, broker);
					break;
				case BrokerStatistics.WS_METRIC_CLIENTCOUNT:
					reportTotal("WideStatistics", "clientCount", value, broker);
					break;
				case BrokerStatistics.WS_METRIC_NEIBORCOUNT:
					reportTotal("WideStatistics", "neighbourCount", value, broker);
					break;
				case BrokerStatistics.WS_METRIC_SUBSCOUNT:
					reportTotal("WideStatistics", "subscriptionCount", value, broker);
					break;
				default:
					break;
				}

			}
		}

		/**
		 * Builds a broker-level path with no execution group segment and sends every total as a
		 * plain numeric metric. Example: broker B1 and configuration CM give WebSphere Message
		 * Broker|CM|B1|Broker Statistics|ClientStatistics:<mapped metric>. The group is used
		 * unmapped, and on version 7 the host replaces CM.
		 */
		private void reportTotal(String metricGroup, String key, long value,
				String broker) {

			String hdr = MetricNameConstant.brokerPerformanceMetricMap
					.get(key).toString();
			String wmbName = "WebSphere Message Broker";
			String adminObjectName = configuration;
			if (brokerProperties.isWmbV7()) {
				wmbName = "WebSphere Message Broker ";
				adminObjectName = host;
			}
			String path = "WebSphere Message Broker"
					+ "|" + adminObjectName + "|" + broker
					+ "|" + MBT_NODE_BROKER_STATS + "|" + metricGroup + ":"
					+ hdr;

			MBTreeUtil.sendNumericMetric(path, value);
		}

	} // end of class totalsThread

	/**
	 * Handles each statistics publication, and messages that are not BytesMessage are ignored. A
	 * JMSException while reading goes to sendErrorMessage; other exceptions from cutting or
	 * parsing propagate out of onMessage.
	 */
	public class BSMsgListener implements MessageListener {

		public void onMessage(Message msg) {
			BytesMessage tmsg = null;
			try {

				if (msg instanceof BytesMessage) {
					tmsg = (javax.jms.BytesMessage) msg;
					// The whole body is read at once; its length is cast to int, and the bytes are
					// decoded with the platform default charset.
					byte[] bytes = new byte[(int) tmsg.getBodyLength()];
					tmsg.readBytes(bytes);
					// message body now in "bytes"
					String data = new String(bytes);

					// The body must contain every marker in this order or substring throws
					// StringIndexOutOfBoundsException. Example: <Broker uuid="u"
					// label="B1"><ExecutionGroup uuid=... yields <Broker uuid="u" label="B1",
					// which TAGEND turns into a self-closing element.
					String brokerTag = data.substring(data
							.indexOf(MBT_STARTTAG_BROKER), data
							.lastIndexOf(MBT_ENDTAG_BROKER));

					brokerTag = brokerTag + TAGEND;

					String executionGroupTag = data.substring(data
							.indexOf(MBT_STARTTAG_EXECGRP), data
							.lastIndexOf(MBT_ENDTAG_EXECGRP));
					executionGroupTag = executionGroupTag + TAGEND;

					// The wide, client and neighbour fragments are not closed with TAGEND; each
					// one ends where the next section's start tag begins.
					String wideStatisticsTag = data.substring(data
							.indexOf(MBT_STARTTAG_WIDESTAT), data
							.lastIndexOf(MBT_ENDTAG_WIDESTAT));

					String clientStatisticsTag = data.substring(data
							.indexOf(MBT_STARTTAG_CLIENTSTAT), data
							.lastIndexOf(MBT_ENDTAG_CLIENTSTAT));

					String neighbourStatisticsTag = data.substring(data
							.indexOf(MBT_STARTTAG_NEIBORTSTAT), data
							.lastIndexOf(MBT_ENDTAG_NEIBORSTAT));

					// Get Broker Name
					metricSet = parser.getMetricMapPubSub(brokerTag);
					// The label attribute must be present or toString throws. It is stored on the
					// outer instance before any reportValue call reads it.
					BrokerStatistics.this.broker = metricSet.get("label").toString();

					// Get Execution Group name
					metricSet = parser.getMetricMapPubSub(executionGroupTag);
					BrokerStatistics.this.execution = metricSet.get("label").toString();

					logger.debug("broker: " + BrokerStatistics.this.broker + " -- execGroup: "
							+ BrokerStatistics.this.execution);

					// WideStatistics metrics
					metricSet = parser.getMetricMapPubSub(wideStatisticsTag);
					// Every attribute except timeStamp is parsed as a long and reported. A
					// non-numeric value throws NumberFormatException and stops processing the rest
					// of the message.
					Iterator metricNames = metricSet.keySet().iterator();
					while (metricNames.hasNext()) {
						long longValue = 0;
						String metricName = metricNames.next().toString();
						String value = metricSet.get(metricName).toString();

						if (!(metricName
								.equalsIgnoreCase(MBT_METRIC_TIMESTAMP))) {

							longValue = Long.parseLong(value);
							reportValue("WideStatistics", metricName,
									longValue);
						}
					}

					// ClientStatistics metrics
					metricSet = parser.getMetricMapPubSub(clientStatisticsTag);
					metricNames = metricSet.keySet().iterator();
					while (metricNames.hasNext()) {
						long longValue = 0;
						String metricName = metricNames.next().toString();
						String value = metricSet.get(metricName).toString();

						// Here no attribute is skipped, so every value the parser returns for this
						// fragment must be numeric.
						longValue = Long.parseLong(value);
						reportValue("ClientStatistics", metricName, longValue);

					}

					// NeighbourStatistics metrics
					metricSet = parser
							.getMetricMapPubSub(neighbourStatisticsTag);
					metricNames = metricSet.keySet().iterator();
					while (metricNames.hasNext()) {
						long longValue = 0;
						String metricName = metricNames.next().toString();
						String value = metricSet.get(metricName).toString();

						// Neighbour values follow the same rule as client values: each one must
						// parse as a long.
						longValue = Long.parseLong(value);
						reportValue("NeighbourStatistics", metricName,
								longValue);
					}
				}// end of if
			} catch (JMSException ex) {
				// Only failures reading the JMS body reach this handler.
				sendErrorMessage(ex);

			}
		}
		
	} // end of class BSMsgListener

	
} // end of class BrokerStatistics
