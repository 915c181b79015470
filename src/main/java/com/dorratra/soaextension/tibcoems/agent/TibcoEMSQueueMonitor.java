/*
 * Collects metrics for EMS queues through the TibjmsAdmin API and passes them to
 * TibcoEMSMetricReporter under a path built from the server's metric path plus "|Queues|".
 * initialize must run first, because it sets the admin handle, the path and the filter settings
 * that every later call reads. startDynamicMonitoring fetches the queue list and reruns
 * startStaticMonitoring whenever the list has grown past the last count seen. It then reports
 * status metrics for each non-null queue that passes the destination filter. Both per-queue
 * methods take getter names from a metric table held by TibcoEMSContext, call them by reflection,
 * and pick the reporter call from the entry's data recorder code.
 */
package com.dorratra.soaextension.tibcoems.agent;

import com.tibco.tibjms.admin.BridgeTarget;
import com.tibco.tibjms.admin.QueueInfo;
import com.tibco.tibjms.admin.StatData;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;
import com.dorratra.org.apache.log4j.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

public class TibcoEMSQueueMonitor implements TibcoEMSBaseMonitor {
	Logger logger = Logger.getLogger(TibcoEMSQueueMonitor.class);
	private TibjmsAdmin tibjmsAdmin = null;
	private QueueInfo[] queueInfo = null;
	private String queueMetricPath;
	private TibcoEMSServerInstance serverIns;

	/**
	 * Fixed at 3 and only read through getMAX_RETRY_COUNT.
	 */
	private final int MAX_RETRY_COUNT = 3;

	@Override
	public int getMAX_RETRY_COUNT() {
		return MAX_RETRY_COUNT;
	}

	@Override
	public void initialize(TibjmsAdmin adm, TibcoEMSServerInstance serverIns)

	{
		tibjmsAdmin = adm;
		this.serverIns = serverIns;
		queueMetricPath = serverIns.getServerMetricPath();
		// For a server path "Srv" the queue root becomes "Srv|Queues|", and every queue metric
		// name starts with it.
		queueMetricPath = queueMetricPath.concat("|Queues|");
		staticFreq = serverIns.getStaticFreq();
		includeDynamic = serverIns.isQueueFilterIncludeDynamic();
		queueMonitoringLevel = serverIns.getQueueMonitoringLevel();

	}

	private int staticFreq;
	private int freqCount = 0;
	/**
	 * Starts at 0, so the first dynamic pass that finds any queue also sends configuration
	 * metrics.
	 */
	private int numberOfQueues;
	private boolean includeDynamic;
	private String queueMonitoringLevel;

	@Override
	public void startDynamicMonitoring() throws TibjmsAdminException {

		// queueInfo is a field shared with startStaticMonitoring, and each method overwrites it
		// with a fresh fetch.
		queueInfo = tibjmsAdmin.getQueues();
		// if new queues appeared, report their configuration metrics as well
		if (queueInfo != null && queueInfo.length > this.numberOfQueues) {
			startStaticMonitoring();
			// startStaticMonitoring has just replaced queueInfo with its own fetch, so this count
			// and the loop below both use that newer array. The count never shrinks: with 5
			// queues, then 4, then 5, static metrics are not resent, and they are sent again only
			// when a sixth queue appears.
			this.numberOfQueues = queueInfo.length;
		}

		if (queueInfo != null) {
			for (int i = 0; i < queueInfo.length; i++) {
				// Null entries are skipped, and the filter decides from the queue and the server's
				// settings whether the queue is reported.
				if (queueInfo[i] != null
						&& com.dorratra.soaextension.tibcoems.agent.TibcoEMSFilter
								.applyRegexFilterOnDestination(queueInfo[i],
										serverIns)) {
					getDynamicQueueMetrics(queueInfo[i]);
				}
			}
		}
	}

	public void getDynamicQueueMetrics(QueueInfo qInfo)
			throws TibjmsAdminException {
		String qStatusPrefix = null;
		String qName = null;
		String qPath = queueMetricPath;
		qName = qInfo.getName();

		// '|' separates segments of the metric path, so names containing it or ':' are rewritten
		// by replace before use.
		if (qName.indexOf(':') != -1 || qName.indexOf('|') != -1) {
			qName = TibcoEMSMetricReporter.replace(qName);
		}
		// A static queue "orders" under "Srv" gets "Srv|Queues|Static Queues|orders|Status:"; a
		// temporary dynamic queue gets "Dynamic Queues|Temporary Queues|" instead, and dynamic
		// queues are dropped entirely when includeDynamic is false.
		if (qInfo.isStatic()) // static
			qPath = qPath.concat("Static Queues|");
		else {
			if (!includeDynamic) {
				return;
			}
			// dynamic
			qPath = qPath.concat("Dynamic Queues|");
			if (qInfo.isTemporary()) {
				qPath = qPath.concat("Temporary Queues|");
			}
		}

		if (qName.equalsIgnoreCase("$sys.undelivered")) {
			// Built from queueMetricPath rather than qPath, so the undelivered queue drops the
			// Static or Dynamic segment; it only reaches here if it passed the dynamic check
			// above.
			qPath = queueMetricPath.concat("Undelivered Message Queue|");
		}

		qStatusPrefix = qPath.concat(qName + "|" + "Status:");

		// Get the inbound and outbound stats from Queue
		StatData inboundStat = qInfo.getInboundStatistics();
		StatData outboundStat = qInfo.getOutboundStatistics();
		Class qInfoClass = qInfo.getClass();
		Class aClass = null;
		Object attrObj = null;

		// Process 'Queue Status Metrics' attributes
		HashMap qStatusMetricsMap = TibcoEMSContext.getQueueStatusMetrics();
		// The map's key order is unspecified, so the order in which metrics are sent can differ
		// between runs.
		Iterator iter = qStatusMetricsMap.keySet().iterator();
		while (iter.hasNext()) {
			boolean methodCall = false;
			String metricKey = iter.next().toString();
			TibcoEMSMetricInfo metricInfoObj = (TibcoEMSMetricInfo) qStatusMetricsMap
					.get(metricKey);
			String metricLevel = metricInfoObj.getMonitoringLevel();
			// Visibility, the configured queue monitoring level and the metric's own level
			// together decide whether this key is sent at all.
			boolean reportMetric = com.dorratra.soaextension.tibcoems.agent.TibcoEMSFilter
					.shouldReportMetric(metricInfoObj.getVisibility(),
							queueMonitoringLevel, metricLevel);
			if (!reportMetric)
				continue;
			String mName = metricInfoObj.getMethodName();
			// The target is reset to the QueueInfo on every key, so an inbound or outbound choice
			// from the previous key does not carry over.
			aClass = qInfoClass;
			attrObj = qInfo;
			Object keyObj = null;
			try {
				// These eight keys, matched without regard to case, read their getter from the
				// inbound or outbound StatData instead of the queue itself.
				if (metricKey.equalsIgnoreCase("Inbound Byte Rate")
						|| metricKey
								.equalsIgnoreCase("Inbound Message Rate")
						|| metricKey
								.equalsIgnoreCase("Inbound Total Bytes")
						|| metricKey
								.equalsIgnoreCase("Inbound Total Messages")) {
					aClass = inboundStat.getClass();
					attrObj = inboundStat;
				} else if (metricKey
						.equalsIgnoreCase("Outbound Byte Rate")
						|| metricKey
								.equalsIgnoreCase("Outbound Message Rate")
						|| metricKey
								.equalsIgnoreCase("Outbound Total Bytes")
						|| metricKey
								.equalsIgnoreCase("Outbound Total Messages")) {
					aClass = outboundStat.getClass();
					attrObj = outboundStat;
				}
				// getMethod finds only public methods taking no arguments, including inherited
				// ones.
				Method m = aClass.getMethod(mName);
				keyObj = m.invoke(attrObj);
				// Set only after invoke returns, so any exception below leaves it false and the
				// metric is skipped after a warning.
				methodCall = true;
			} catch (SecurityException se) {
				logger.warn("Unable to call '" + mName
						+ "' method to report '" + metricKey + "' metric.");
				logger.debug(se.getMessage());
			} catch (NoSuchMethodException nsme) {
				logger.warn("Unable to call '" + mName
						+ "' method to report '" + metricKey + "' metric.");
				logger.debug(nsme.getMessage());
			} catch (IllegalArgumentException iae) {
				logger.warn("Unable to call '" + mName
						+ "' method to report '" + metricKey + "' metric.");
				logger.debug(iae.getMessage());
			} catch (IllegalAccessException iae) {
				logger.warn("Unable to call '" + mName
						+ "' method to report '" + metricKey + "' metric.");
				logger.debug(iae.getMessage());
			} catch (InvocationTargetException ite) {
				logger.warn("Unable to call '" + mName
						+ "' method to report '" + metricKey + "' metric.");
				logger.debug(ite.getMessage());
			} catch (Throwable th) {
				// Catching every other Throwable keeps one failing metric from stopping the loop
				// over the remaining keys.
				logger.warn("Unexpected error caught while reporting Status metrics for Queue.");
				logger.debug(th.getMessage());
			}
			if (!methodCall)
				continue;
			// Do the Metric reporting based on DataType
			switch (metricInfoObj.getDataRecorder()) {
			case 0: // numeric
				// Codes 0, 1 and 3 parse the result's string form as a Long, so a getter returning
				// 42 is sent as 42.
				TibcoEMSMetricReporter.sendNumericMetric(qStatusPrefix
						.concat(metricKey),
						new Long(keyObj.toString()).longValue());
				break;
			case 1: // interval counter
				// Unlike the numeric and average cases, the interval counter receives the boxed
				// Long.
				TibcoEMSMetricReporter.sendIntervalCouterMetric1(qStatusPrefix
						.concat(metricKey), new Long(keyObj.toString()));
				break;
			case 2: // string
				TibcoEMSMetricReporter.sendStringMetric(qStatusPrefix
						.concat(metricKey), String.valueOf(keyObj));
				break;
			case 3: // average
				TibcoEMSMetricReporter.sendAverageMetric(qStatusPrefix
						.concat(metricKey),
						new Long(keyObj.toString()).longValue());
				break;
			default:
				logger.warn("Unknown DataRecorder found for metric '"
						+ metricKey + "'.");
			}
		}
	}

	@Override
	public void startStaticMonitoring() throws TibjmsAdminException {
		// Refetches the queue list rather than reusing the dynamic pass's array, and applies the
		// same null check and destination filter.
		queueInfo = tibjmsAdmin.getQueues();
		if (queueInfo != null) {
			for (int i = 0; i < queueInfo.length; i++) {
				if (queueInfo[i] != null
						&& com.dorratra.soaextension.tibcoems.agent.TibcoEMSFilter
								.applyRegexFilterOnDestination(queueInfo[i],
										serverIns)) {
					getStaticQueueMetrics(queueInfo[i]);
				}
			}
		}
	}

	public void getStaticQueueMetrics(QueueInfo qInfo)
			throws TibjmsAdminException {

		String qConfigPrefix = null;
		String qName = null;
		boolean isRouted = false;

		qName = qInfo.getName();
		// Read once up front because the route-related keys below are only sent for routed queues.
		isRouted = qInfo.isRouted();

		if (qName.indexOf(':') != -1 || qName.indexOf('|') != -1) {
			qName = TibcoEMSMetricReporter.replace(qName);
		}

		String qPath = queueMetricPath;

		if (qInfo.isStatic()) // static
			qPath = qPath.concat("Static Queues|");
		else {
			if (!includeDynamic) {
				return;
			}
			// dynamic
			qPath = qPath.concat("Dynamic Queues|");
			if (qInfo.isTemporary()) {
				qPath = qPath.concat("Temporary Queues|");
			}
		}

		if (qName.equalsIgnoreCase("$sys.undelivered")) {
			qPath = queueMetricPath.concat("Undelivered Message Queue|");
		}

		// Same path rules as the status metrics, ending in "Configuration:" instead of "Status:".
		qConfigPrefix = qPath.concat(qName + "|" + "Configuration:");

		// Process 'Queue Configuration Metrics' attributes
		Class qInfoClass = qInfo.getClass();
		HashMap qConfigMetricsMap = TibcoEMSContext.getQueueConfigurationMetrics();
		Iterator iter = qConfigMetricsMap.keySet().iterator();

		while (iter.hasNext()) {
			boolean methodCall = false;
			String metricKey = iter.next().toString();
			// "Store Name" is skipped when isOldVersion reports true for this server, before the
			// level filter is consulted.
			if (metricKey.equalsIgnoreCase("Store Name")) {
				if (com.dorratra.soaextension.tibcoems.agent.TibcoEMSThreadBuilder
						.isOldVersion(serverIns))
					continue;
			}
			TibcoEMSMetricInfo metricInfoObj = (TibcoEMSMetricInfo) qConfigMetricsMap
					.get(metricKey);
			String metricLevel = metricInfoObj.getMonitoringLevel();
			boolean reportMetric = com.dorratra.soaextension.tibcoems.agent.TibcoEMSFilter
					.shouldReportMetric(metricInfoObj.getVisibility(),
							queueMonitoringLevel, metricLevel);
			if (!reportMetric)
				continue;
			String mName = metricInfoObj.getMethodName();
			Object keyObj = null;
			try {
				Method m = qInfoClass.getMethod(mName);

				keyObj = m.invoke(qInfo);
				// A null getter result skips the metric without any warning.
				if (keyObj == null)
					continue;

				// The bridge targets array is turned into a flag: two targets give true, while an
				// empty array gives false.
				if (metricKey.equals("Bridged Queue")) {
					if (keyObj != null
							&& ((BridgeTarget[]) keyObj).length > 0) {
						keyObj = true;
					} else
						keyObj = false;

				}
				if (metricKey.equals("Route Name")
						|| metricKey.equals("Is Route Connected")) {
					// A continue inside the try still moves to the next key, so route keys are
					// silently dropped for unrouted queues.
					if (!isRouted) {
						continue;
					}
				}
				if (metricKey.equals("Expiration (sec)")) {
					// Integer division by 1000, so 90500 is reported as 90.
					keyObj = Long.valueOf(keyObj.toString()) / 1000;
				}
				methodCall = true;

			} catch (SecurityException se) {
				logger.warn("Unable to call '" + mName
						+ "' method to report '" + metricKey + "' metric.");
				logger.debug(se.getMessage());
			} catch (NoSuchMethodException nsme) {
				logger.warn("Unable to call '" + mName
						+ "' method to report '" + metricKey + "' metric.");
				logger.debug(nsme.getMessage());
			} catch (IllegalArgumentException iae) {
				logger.warn("Unable to call '" + mName
						+ "' method to report '" + metricKey + "' metric.");
				logger.debug(iae.getMessage());
			} catch (IllegalAccessException iae) {
				logger.warn("Unable to call '" + mName
						+ "' method to report '" + metricKey + "' metric.");
				logger.debug(iae.getMessage());
			} catch (InvocationTargetException ite) {
				logger.warn("Unable to call '" + mName
						+ "' method to report '" + metricKey + "' metric.");
				logger.debug(ite.getMessage());
			} catch (Throwable th) {
				logger.warn("Unexpected error caught while reporting Configuration metrics for Queue.");
				logger.debug(th.getMessage());
			}
			if (!methodCall)
				continue;
			// Do the Metric reporting based on DataType
			switch (metricInfoObj.getDataRecorder()) {
			case 0: // numeric
				TibcoEMSMetricReporter.sendNumericMetric(qConfigPrefix
						.concat(metricKey),
						new Long(keyObj.toString()).longValue());
				break;
			case 1: // interval counter
				TibcoEMSMetricReporter.sendIntervalCouterMetric1(qConfigPrefix
						.concat(metricKey), new Long(keyObj.toString()));
				break;
			case 2: // string
				TibcoEMSMetricReporter.sendStringMetric(qConfigPrefix
						.concat(metricKey), String.valueOf(keyObj));
				break;
			case 3: // average
				TibcoEMSMetricReporter.sendAverageMetric(qConfigPrefix
						.concat(metricKey),
						new Long(keyObj.toString()).longValue());
				break;
			default:
				logger.warn("Unknown DataRecorder found for metric '"
						+ metricKey + "'.");
			}
		}

	}
}
