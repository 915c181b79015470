package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Decides which statistics metrics of a broker are reported, from the level its properties give
 * (&lt;broker&gt;.messageflow.statistics, &lt;broker&gt;.broker.statistics: never, minimum,
 * recommended or full; recommended when absent) and the recommended lists. Node metrics are named
 * "Node." plus their name in the lists.
 */
public class MBMonitoringLevel {

	/**
	 * The minimum lists are fixed. Only the recommended lists can be replaced, through the setters
	 * below.
	 */
	private static final Set MINIMUM_MF = new HashSet(Arrays.asList(new String[] { "Message Count Total",
			"Elapsed Time Average", "Statistics Reported" }));
	private static final Set MINIMUM_BRK = new HashSet(Arrays.asList(new String[] { "Messages Received Total",
			"Messages Sent Total" }));
	private static Set recommendedMF = new HashSet(Arrays.asList(new String[] { "Message Count Total",
			"Message Size Average", "CPU Time Average", "Elapsed Time Average", "Message Flow Invocations Total",
			"Message Flow Commits Total", "Message Flow Backouts Total", "MQ Errors Total",
			"Messages With Errors Total", "Processing Errors Total", "Statistics Reported", "Node.Elapsed Time Average" }));
	private static Set recommendedBRK = new HashSet(Arrays.asList(new String[] { "Messages Received Total",
			"Messages Sent Total", "Messages Dropped Total", "Client Count Total", "Subscription Count Total" }));

	/**
	 * Replaces the recommended message flow metrics; null entries are left out.
	 */
	public static synchronized void setUsrRecmdMetricMFSts(String[] metrics) {
		// The whole set is replaced, not extended. A null array throws NullPointerException. The
		// setters and readers share the class lock.
		recommendedMF = toSet(metrics);
	}

	/**
	 * Replaces the recommended broker statistics metrics; null entries are left out.
	 */
	public static synchronized void setusrRecmdMetricBrkSts(String[] metrics) {
		recommendedBRK = toSet(metrics);
	}

	public static synchronized boolean getBRKMetricVisibility(String broker, String metric) {
		return isVisible(BrokerProperties.getInstance().getBrkStsMonitoringLevel(broker), metric, MINIMUM_BRK,
				recommendedBRK);
	}

	public static synchronized boolean getMSGFLWMetricVisibility(String broker, String metric, String group) {
		// For example, metric "Elapsed Time Average" in group "Node Statistics" is looked up as
		// "Node.Elapsed Time Average", which is on the recommended flow list.
		if (group != null && group.startsWith("Node Statistics")) {
			metric = "Node." + metric;
		}
		return isVisible(BrokerProperties.getInstance().getMsgFlwMonitoringLevel(broker), metric, MINIMUM_MF,
				recommendedMF);
	}

	private static boolean isVisible(String level, String metric, Set minimum, Set recommended) {
		// A missing level counts as "recommended". An unknown level name has no code and falls to
		// 'r' as well.
		Object code = MetricNameConstant.monitoringLevel.get(level == null ? "recommended" : level);
		// The monitoringLevel values must be Characters, or this cast fails.
		char c = code == null ? 'r' : ((Character) code).charValue();
		switch (c) {
		case 'n':
			return false;
		case 'm':
			return minimum.contains(metric);
		case 'f':
			return true;
		// 'r' and any other code use the recommended list.
		default:
			return recommended.contains(metric);
		}
	}

	private static Set toSet(String[] metrics) {
		Set result = new HashSet();
		for (int i = 0; i < metrics.length; i++) {
			if (metrics[i] != null) {
				result.add(metrics[i]);
			}
		}
		return result;
	}
}
