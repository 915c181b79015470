/*
 * Collects per-topic metrics from an EMS server through the admin API and sends them to
 * TibcoEMSMetricReporter under paths built from the server's metric path. initialize must run
 * first because it stores the admin connection and server settings and builds the "|Topics|"
 * prefix that both passes use. startStaticMonitoring fetches the topics, applies the server's
 * regex filter and reports configuration values. startDynamicMonitoring does the same for status
 * values, but first reruns the static pass whenever the topic count has grown. Each value comes
 * from a reflective call to the no-argument getter named in a metric table from TibcoEMSContext,
 * and its data-recorder code picks how it is sent.
 */
package com.dorratra.soaextension.tibcoems.agent;

import com.tibco.tibjms.admin.BridgeTarget;
import com.tibco.tibjms.admin.StatData;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;
import com.tibco.tibjms.admin.TopicInfo;
import com.dorratra.org.apache.log4j.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * This class collect all Topic related metrics.
 */
public class TibcoEMSTopicMonitor implements TibcoEMSBaseMonitor {
	Logger logger = Logger.getLogger(TibcoEMSTopicMonitor.class);

	private final int MAX_RETRY_COUNT = 3;
	
	/**
	 * Holds the array from the latest getTopics call; both passes overwrite it, so after a nested
	 * static pass the dynamic loop iterates the array that the static pass fetched.
	 */
	private TopicInfo topicInfo[] = null;
	private TibjmsAdmin tibjmsAdmin;
	private TibcoEMSServerInstance serverIns;
	private String topicMetricPath;
	/**
	 * Topic count recorded when the dynamic pass last triggered a static pass; it starts at 0, so
	 * the first dynamic call that finds any topic also reports configuration.
	 */
	private int numberOfTopics;
	private boolean includeDynamic;
	private String topicMonitoringLevel;

	public int getMAX_RETRY_COUNT() {
		return MAX_RETRY_COUNT;
	}

	public void initialize(TibjmsAdmin tibjmsAdmin, TibcoEMSServerInstance serverIns) {
		this.tibjmsAdmin = tibjmsAdmin;
		this.serverIns = serverIns;

		topicMetricPath = serverIns.getServerMetricPath();
		// With a server path of "X" the prefix becomes "X|Topics|", and each topic path is
		// appended to it.
		topicMetricPath = topicMetricPath.concat("|Topics|");

		includeDynamic = serverIns.isTopicFilterIncludeDynamic();
		topicMonitoringLevel = serverIns.getTopicMonitoringLevel();
	}

	/**
	 * This method will be invoke from dynamic thread. It collects dynamic Topic statistics.
	 */
	public void startDynamicMonitoring() throws TibjmsAdminException {
		topicInfo = tibjmsAdmin.getTopics();

		// Example: 5 topics on the first call runs the static pass and stores 5; a later count of
		// 7 reruns it and stores 7; a drop to 4 reruns nothing and leaves the count at 5.
		if(topicInfo.length > numberOfTopics) {
			startStaticMonitoring();
			numberOfTopics=topicInfo.length;
		}

		if (topicInfo != null) {
			for (int i = 0; i < topicInfo.length; i++) {
				// Null entries and topics rejected by the server's destination regex filter are
				// skipped.
				if (topicInfo[i] != null && TibcoEMSFilter.applyRegexFilterOnDestination(topicInfo[i], serverIns)) {
					getDynamicTopicMetrics(topicInfo[i]);
				}
			}
		}
	}

	/**
	 * This will collect and report all dynamic topic metrics at user defined interval.
	 * 
	 * @param topicCopy - instance of topicInfo
	 * @throws TibjmsAdminException 
	 */
	public void getDynamicTopicMetrics(TopicInfo topicCopy) throws TibjmsAdminException {
		String topicName = null;
		String topicRootPath = null;
		Class targetClass = null;
		Object targetObj = null;

		topicRootPath = topicMetricPath;
		topicName = topicCopy.getName();

		// Both characters act as separators in the path built below, so names containing them go
		// through replace first.
		if((topicName.indexOf(':') != -1) || (topicName.indexOf('|')) != -1) {
			topicName = TibcoEMSMetricReporter.replace(topicName);
		}

		// Non-static topics are dropped unless dynamic topics are included, and temporary ones get
		// one more level: a temporary topic "t" yields "X|Topics|Dynamic Topics|Temporary
		// Topics|t|Status:".
		if(!topicCopy.isStatic()) {
			if(!includeDynamic) {
				return;
			} else {
				topicRootPath = topicRootPath.concat("Dynamic Topics|");
				if(topicCopy.isTemporary()) {
					topicRootPath = topicRootPath.concat("Temporary Topics|");
				}
			}
		} else { 
			topicRootPath = topicRootPath.concat("Static Topics|");
		}
		topicRootPath = topicRootPath.concat(topicName).concat("|Status:");

		StatData inboundStats = topicCopy.getInboundStatistics();
		StatData outboundStats = topicCopy.getOutboundStatistics();

		Class topicInfoClass = topicCopy.getClass();
		// Each entry maps a display name to a TibcoEMSMetricInfo that carries the getter name,
		// visibility, monitoring level and data-recorder code.
		HashMap statusMetrices = TibcoEMSContext.getTopicStatusMetrics();
		for (Object metricNameObj : statusMetrices.keySet()) {
			String metricName = metricNameObj.toString();
			TibcoEMSMetricInfo metricInfo = (TibcoEMSMetricInfo) statusMetrices.get(metricName);

			String metricMonitoringLevel = metricInfo.getMonitoringLevel();

			// Metrics whose visibility and level do not pass against the configured topic
			// monitoring level are never invoked.
			if(!TibcoEMSFilter.shouldReportMetric(metricInfo.getVisibility(), topicMonitoringLevel,
					metricMonitoringLevel)) {
				continue;
			}

			String methodName = metricInfo.getMethodName();
			targetClass = topicInfoClass;
			targetObj = topicCopy;

			Object response = null;

			boolean methodCalled = false;
			try {
				// The eight rate and total names, compared ignoring case, are read from the
				// inbound or outbound StatData; every other metric is read from the TopicInfo
				// itself.
				if(metricName.equalsIgnoreCase("Inbound Byte Rate") || metricName.equalsIgnoreCase("Inbound Message Rate") || 
						metricName.equalsIgnoreCase("Inbound Total Bytes") || metricName.equalsIgnoreCase("Inbound Total Messages")) {
					targetClass = inboundStats.getClass();
					targetObj = inboundStats;
				} else if(metricName.equalsIgnoreCase("Outbound Byte Rate") || metricName.equalsIgnoreCase("Outbound Message Rate") ||
						metricName.equalsIgnoreCase("Outbound Total Bytes") || metricName.equalsIgnoreCase("Outbound Total Messages")) {
					targetClass = outboundStats.getClass();
					targetObj = outboundStats;
				}

				// Only public no-argument methods can be found; any failure is logged as a
				// warning, with its message at debug level.
				Method m = targetClass.getMethod(methodName);
				response = m.invoke(targetObj);
				methodCalled = true;
			} catch (SecurityException e) {
				logger.warn("Unable to call '" + methodName + "' method to report '" + metricName + "' metric.");
				logger.debug(e.getMessage());
			} catch (NoSuchMethodException e) {
				logger.warn("Unable to call '" + methodName + "' method to report '" + metricName + "' metric.");
				logger.debug(e.getMessage());
			} catch (IllegalArgumentException e) {
				logger.warn("Unable to call '" + methodName + "' method to report '" + metricName + "' metric.");
				logger.debug(e.getMessage());
			} catch (IllegalAccessException e) {
				logger.warn("Unable to call '" + methodName + "' method to report '" + metricName + "' metric.");
				logger.debug(e.getMessage());
			} catch (InvocationTargetException e) {
				logger.warn("Unable to call '" + methodName + "' method to report '" + metricName + "' metric.");
				logger.debug(e.getMessage());
			} catch (Throwable e) {
				logger.warn("Unexpected error caught while reporting Status metrics for Topic." );
				logger.debug(e.getMessage());
			}

			// A metric whose getter could not be called is skipped, so one bad table entry does
			// not stop the others.
			if(!methodCalled) {
				continue;
			}

			int dataRecorder = metricInfo.getDataRecorder();
			// Codes 0, 1 and 3 parse the value's text as a Long; that parse lies outside the try
			// above, so a non-numeric value throws out of the method and the remaining metrics are
			// not sent. Code 2 sends the text as is.
			switch (dataRecorder) {
			case 0:
				TibcoEMSMetricReporter.sendNumericMetric(topicRootPath.concat(metricName),new Long(response.toString()).longValue());
				break;
			case 1:
				TibcoEMSMetricReporter.sendIntervalCouterMetric1(topicRootPath.concat(metricName),new Long(response.toString()));
				break;
			case 2:
				TibcoEMSMetricReporter.sendStringMetric(topicRootPath.concat(metricName), String.valueOf(response));
				break;
			case 3:
				TibcoEMSMetricReporter.sendAverageMetric(topicRootPath.concat(metricName),new Long(response.toString()).longValue());
				break;
			default:
				logger.warn("Unknown DataRecorder found for metric '" + metricName + "'.");
			}
		}
	}

	/**
	 * This method will be invoke from static thread. It collects configuration information about all Topic running on
	 * Tibco EMS Instance.
	 */
	public void startStaticMonitoring() throws TibjmsAdminException {
		// The admin API is queried again here instead of reusing the array from the dynamic pass,
		// so the configuration always reflects the current topic list.
		topicInfo = tibjmsAdmin.getTopics();
		if (topicInfo != null) {
			for (int i = 0; i < topicInfo.length; i++) {
				if (topicInfo[i] != null
						&& TibcoEMSFilter.applyRegexFilterOnDestination(topicInfo[i], serverIns)) {
					getStaticTopicMetrics(topicInfo[i]);
				}
			}
		}
	}

	/**
	 * This will get & report ALL topic configuration/properties every time with low frequency.
	 * 
	 * @param topicCopy - instance of topicInfo
	 * @throws TibjmsAdminException 
	 */
	public void getStaticTopicMetrics(TopicInfo topicCopy) throws TibjmsAdminException {
		String topicName = null;
		String topicRootPath = null;

		Class topicInfoClass = null;

		boolean isMulticast = false;
		String methodName = null, metricName = null;
		TibcoEMSMetricInfo metricInfo = null;

		topicRootPath = topicMetricPath;
		topicName = topicCopy.getName();

		// isMulticastEnabled is only queried on servers not flagged by isOldVersion; elsewhere
		// isMulticast stays false.
		if(!TibcoEMSThreadBuilder.isOldVersion(serverIns)) {
			isMulticast = topicCopy.isMulticastEnabled();
		}

		if((topicName.indexOf(':') != -1) || (topicName.indexOf('|')) != -1) {
			topicName = TibcoEMSMetricReporter.replace(topicName);
		}

		if(!topicCopy.isStatic()) {
			if(!includeDynamic) {
				return;
			} else {
				topicRootPath = topicRootPath.concat("Dynamic Topics|");
				if(topicCopy.isTemporary()) {
					topicRootPath = topicRootPath.concat("Temporary Topics|");
				}
			}
		} else { 
			topicRootPath = topicRootPath.concat("Static Topics|");
		}

		// Configuration values sit beside the status values under the same topic path but carry a
		// "|Configuration:" suffix.
		topicRootPath = topicRootPath.concat(topicName).concat("|Configuration:");

		topicInfoClass = topicCopy.getClass();
		HashMap configurationMetrices = TibcoEMSContext.getTopicConfigurationMetrics();

		for (Object metricNameObj : configurationMetrices.keySet()) {
			metricName = metricNameObj.toString();
			
			//multicast and store name parameters are not reported for old server versions
			if((metricName.equalsIgnoreCase("Multicast Enabled") || metricName.equalsIgnoreCase("Multicast Channel Name") || metricName.equalsIgnoreCase("Store Name"))
					&& TibcoEMSThreadBuilder.isOldVersion(serverIns)
					) {
					continue;
			}

			//multicast channel name parameter is not reported for old server versions
			if(metricName.equalsIgnoreCase("Multicast Channel Name") && TibcoEMSThreadBuilder.isOldVersion(serverIns)) {
				continue;
			}

			boolean isMethodCalled = false;
			metricInfo = (TibcoEMSMetricInfo) configurationMetrices.get(metricName);

			String metricMonitoringLevel = metricInfo.getMonitoringLevel();

			if(!TibcoEMSFilter.shouldReportMetric(metricInfo.getVisibility(), topicMonitoringLevel,
					metricMonitoringLevel)) {
				continue;
			}

			methodName = metricInfo.getMethodName();

			Object response = null;
			try {
				Method m = topicInfoClass.getMethod(methodName);
				response = m.invoke(topicCopy);
				// A null result drops the metric silently, with no warning logged.
				if(response == null) {
					continue;
				}
				// The bridge target array becomes a boolean, true only when it has at least one
				// entry; this name match, unlike the earlier checks, is case-sensitive.
				if(metricName.equals("Bridged Topic")) {
					BridgeTarget[] targets = (BridgeTarget[])response;
					if(targets != null && targets.length > 0) {
						response = true;
					} else {
						response = false;
					}
				}
				// The channel name is only reported for topics with multicast enabled, so on old
				// servers it is never sent.
				if(metricName.equals("Multicast Channel Name")) {
					if(!(isMulticast && (response != null))) {
						continue;
					}	
				}

				// Integer division turns the value into seconds: 90000 gives 90, and 1500 gives 1.
				if(metricName.equals("Expiration (sec)")) {
					response = Long.valueOf(response.toString()) / 1000;
				}

				isMethodCalled = true;
			} catch (SecurityException e) {
				logger.warn("Unable to call '" + methodName + "' method to report '" + metricName + "' metric.");
				logger.debug(e.getMessage());
			} catch (NoSuchMethodException e) {
				logger.warn("Unable to call '" + methodName + "' method to report '" + metricName + "' metric.");
				logger.debug(e.getMessage());
			} catch (IllegalArgumentException e) {
				logger.warn("Unable to call '" + methodName + "' method to report '" + metricName + "' metric.");
				logger.debug(e.getMessage());
			} catch (IllegalAccessException e) {
				logger.warn("Unable to call '" + methodName + "' method to report '" + metricName + "' metric.");
				logger.debug(e.getMessage());
			} catch (InvocationTargetException e) {
				logger.warn("Unable to call '" + methodName + "' method to report '" + metricName + "' metric.");
				logger.debug(e.getMessage());
			} catch (Throwable e) {
				logger.warn("Unexpected error caught while reporting Configuration metrics for Topic.");
				logger.debug(e.getMessage());
			}

			if(!isMethodCalled){
				continue;
			}

			int dataRecorder = metricInfo.getDataRecorder();
			// Uses the same recorder codes and the same parsing as the status pass.
			switch (dataRecorder) {
			case 0:
				TibcoEMSMetricReporter.sendNumericMetric(topicRootPath.concat(metricName),new Long(response.toString()).longValue());
				break;
			case 1:
				TibcoEMSMetricReporter.sendIntervalCouterMetric1(topicRootPath.concat(metricName),new Long(response.toString()));
				break;
			case 2:
				TibcoEMSMetricReporter.sendStringMetric(topicRootPath.concat(metricName), String.valueOf(response));
				break;
			case 3:
				TibcoEMSMetricReporter.sendAverageMetric(topicRootPath.concat(metricName),new Long(response.toString()).longValue());
				break;
			default:
				logger.warn("Unknown DataRecorder found for metric '" + metricName + "'.");
			}
		}
	}
}
