/*
 * Sends metric values to the agent API through DataRecorderFactory, one method per recorder kind,
 * and holds the status reports built on them. Each call makes the recorder for the given metric
 * path and then records or reinitializes. A bad metric name is logged and not thrown. The
 * controller's loop calls reportLastCheck on every cycle and calls the failure and backup reports
 * before it restarts a server.
 */
package com.dorratra.soaextension.tibcoems.agent;

import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.api.IllegalMetricNameException;
import com.dorratra.introscope.agent.api.IllegalValueException;
import com.dorratra.introscope.agent.api.IntRateDataRecorder;
import com.dorratra.introscope.agent.api.LongAverageDataRecorder;
import com.dorratra.introscope.agent.api.LongCounterDataRecorder;
import com.dorratra.introscope.agent.api.PerIntervalCounterDataRecorder;
import com.dorratra.introscope.agent.api.StringEventDataRecorder;
import com.dorratra.org.apache.log4j.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class TibcoEMSMetricReporter {
	private static Logger logger = Logger.getLogger(TibcoEMSMetricReporter.class);


	// Reinitialize Data Recorders

	public static void reinitializeStringMetric(String agentPath) {
		StringEventDataRecorder stringRecorder = null;
		try {
			stringRecorder = DataRecorderFactory.createStringEventDataRecorder(agentPath);
			stringRecorder.reinitialize();
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		}
	}

	public static void reinitializeNumericMetric(String agentPath) {
		LongCounterDataRecorder longRecorder = null;
		try {
			longRecorder = DataRecorderFactory.createLongCounterDataRecorder(agentPath);
			longRecorder.reinitialize();
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		}
	}

	public static void reinitializeAverageMetric(String agentPath) {
		LongAverageDataRecorder longRecorder = null;
		try {
			longRecorder = DataRecorderFactory.createLongAverageDataRecorder(agentPath);
			longRecorder.reinitialize();
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		}
	}

	public static void reinitializeRateMetric(String agentPath) {
		IntRateDataRecorder intRateRecorder = null;
		try {
			intRateRecorder = DataRecorderFactory.createIntRateDataRecorder(agentPath);
			intRateRecorder.reinitialize();
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		}
	}

	public static void reinitializeIntervalCounterMetric(String agentPath) {
		PerIntervalCounterDataRecorder counterRecorder = null;
		try {
			counterRecorder = DataRecorderFactory.createPerIntervalCounterDataRecorder(agentPath);
			counterRecorder.reinitialize();
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		}
	}

	// Report metrics according to their types

	public static void sendStringMetric(String agentPath, String metricValue) {
		StringEventDataRecorder stringRecorder = null;
		try {
			stringRecorder = DataRecorderFactory.createStringEventDataRecorder(agentPath);
			stringRecorder.recordDataPoint(metricValue);
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		}
	}

	public static void sendNumericMetric(String agentPath, String metricValue) {
		// A non-numeric string throws NumberFormatException to the caller, because the catch below
		// handles only metric-name errors.
		long longValue = Long.parseLong(metricValue);
		sendNumericMetric(agentPath, longValue);
	}

	public static void sendNumericMetric(String agentPath, long metricValue) {
		LongCounterDataRecorder longRecorder = null;
		try {
			longRecorder = DataRecorderFactory.createLongCounterDataRecorder(agentPath);
			longRecorder.recordCurrentValue(metricValue);
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		}
	}

	public static void sendAverageMetric(String agentPath, String metricValue) {
		LongAverageDataRecorder longRecorder = null;
		long longValue = Long.parseLong(metricValue);

		try {
			longRecorder = DataRecorderFactory.createLongAverageDataRecorder(agentPath);
			longRecorder.recordDataPoint(longValue);
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		}
	}

	public static void sendAverageMetric(String agentPath, long metricValue) {
		LongAverageDataRecorder longRecorder = null;
		try {
			longRecorder = DataRecorderFactory.createLongAverageDataRecorder(agentPath);
			longRecorder.recordDataPoint(metricValue);
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Parses the value before the zero check, so a bad string throws NumberFormatException and is
	 * not logged.
	 */
	public static void sendRateMetric(String agentPath, String metricValue) {
		IntRateDataRecorder intRateRecorder = null;
		int intValue = Integer.parseInt(metricValue);
		
		// A zero count is skipped, so no recorder is created and nothing is recorded for this
		// interval.
		if (intValue == 0)
		{
			return;
		}
		
		try {
			intRateRecorder = DataRecorderFactory.createIntRateDataRecorder(agentPath);
			// An IllegalValueException from the recorder is logged, the same as a name error.
			intRateRecorder.recordMultipleIncidents(intValue);
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		} catch (IllegalValueException e) {
			logger.error(e.getMessage());
		}
	}

	public static void sendRateMetric(String agentPath, int metricValue) {
		IntRateDataRecorder intRateRecorder = null;
		if (metricValue == 0)
		{
			return;
		}
		try {
			intRateRecorder = DataRecorderFactory.createIntRateDataRecorder(agentPath);
			intRateRecorder.recordMultipleIncidents(metricValue);
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		} catch (IllegalValueException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Same zero skip and parsing as the rate methods, but it feeds a per-interval counter.
	 */
	public static void sendIntervalCounterMetric(String agentPath, String metricValue) {
		PerIntervalCounterDataRecorder counterRecorder = null;
		int intValue = Integer.parseInt(metricValue);
		
		if (intValue == 0)
		{
			return;
		}
		
		try { 
			counterRecorder = DataRecorderFactory.createPerIntervalCounterDataRecorder(agentPath);
			counterRecorder.recordMultipleIncidents(intValue);
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		} catch (IllegalValueException e) {
			logger.error(e.getMessage());
		}
	}

	public static void sendIntervalCounterMetric(String agentPath, int metricValue) {
		PerIntervalCounterDataRecorder counterRecorder = null;
		
		if (metricValue == 0)
		{
			return;
		}
		
		try { 
			counterRecorder = DataRecorderFactory.createPerIntervalCounterDataRecorder(agentPath);
			counterRecorder.recordMultipleIncidents(metricValue);
		} catch (IllegalMetricNameException e) {
			logger.error(e.getMessage());
		} catch (IllegalValueException e) {
			logger.error(e.getMessage());
		}
	}

	// Splits a long count into int-sized chunks for the int-based recorder
	public static void sendIntervalCouterMetric1(String agentPath,
			long metricValue) {
		// The int recorder cannot take a long directly, so the value is sent as full
		// Integer.MAX_VALUE chunks plus a remainder. Example: 5,000,000,000 gives quotient 2 and
		// remainder 705,032,706, so the chunks are 2,147,483,647 twice and then 705,032,706.
		int i = 0;

		int max_int = Integer.MAX_VALUE;
		long quotient = 0;
		long remainder = 0;
		
		if (metricValue == 0)
		{
			return;
		}
		
		quotient = metricValue / max_int;
		remainder = metricValue % max_int;

		// A value below Integer.MAX_VALUE fits in an int and is sent in one call.
		if (quotient == 0) {
			sendIntervalCounterMetric(agentPath, (int) metricValue);
		} else {
			for (i = 0; i < quotient; i++) {
				sendIntervalCounterMetric(agentPath, max_int);
			}
			if (remainder != 0)
				sendIntervalCounterMetric(agentPath, (int) remainder);
		}
	}

	/**
	 * For each server, metrics go under the server path plus "|Last Check:". Example: the path "P"
	 * gives "P|Last Check:Timestamp".
	 */
	public static void reportLastCheck() {
		HashMap serverList = TibcoEMSServerCollector.getEMSServerInstances();

		Iterator keys = serverList.keySet().iterator();
		

		while (keys.hasNext()) {
			int status = -1;
			String statusString="";
			TibcoEMSServerInstance server = (TibcoEMSServerInstance) 
			serverList.get(keys.next());

			String agentPath = server.getServerMetricPath().concat(
					"|Last Check:");

			// Report EMS Server Name 
			String metricname = agentPath.concat("EMS Server Name");
			sendStringMetric(metricname, server.getServerName());

			// Report Agent - EMS Connection Status
			if (server.isConnectionStatus())
			{
				// 0 means connected and 1 means not connected. The number is reported under the
				// status name with " Value" added.
				status = 0;
				statusString = "Connected";
			}
			else		
			{
				status = 1;
				statusString = "Not Connected";
			}
				
			metricname = agentPath.concat("Agent - EMS Connection Status");
			sendStringMetric(metricname, statusString);
			metricname = metricname.concat(" Value");
			sendNumericMetric(metricname, status);
			// Report Time Stamp with yyyy-MM-dd HH:mm:ss format
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			metricname = agentPath.concat("Timestamp");
			sendStringMetric(metricname, formatter.format(new Date()));
		}
		
	}

	/**
	 * Reports the state as "Unknown" and the numeric value as 2 under "|Server|Status:". Each
	 * metric is gated by its own level and visibility from the context's server status metrics.
	 */
	public static void reportFailedServerMetric(TibcoEMSServerInstance server)
	{
		String metricName = "";
		boolean reportMetric;
		String serverLevel = server.getServerMonitoringLevel();
		TibcoEMSMetricInfo metricInfo = (TibcoEMSMetricInfo) 
		TibcoEMSContext.getServerStatusMetrics().get("Server State");
		String metricLevel = metricInfo.getMonitoringLevel();
		
		reportMetric = TibcoEMSFilter.shouldReportMetric(metricInfo.getVisibility(), serverLevel, metricLevel);
		
		if(reportMetric)
		{
			metricName = server.getServerMetricPath()
			.concat("|Server|Status:").concat("Server State");
			sendStringMetric(metricName, "Unknown");
		}
		
		metricInfo = (TibcoEMSMetricInfo) TibcoEMSContext.getServerStatusMetrics()
		.get("Server State Value");
		metricLevel = metricInfo.getMonitoringLevel();
		
		reportMetric = TibcoEMSFilter.shouldReportMetric(metricInfo.getVisibility(), serverLevel, metricLevel);	
		
		if(reportMetric)
		{
			metricName = server.getServerMetricPath()
			.concat("|Server|Status:").concat("Server State Value");
			
			sendNumericMetric(metricName, 2);
		}
	}
	
	public static void reportBackupServerStatus(TibcoEMSServerInstance server)
	{
		// Servers without a fault-tolerant URL have no backup, so nothing is reported.
		if (server.getFaultTolerantURL() == null) 
		{
			return;
		}
		String metricName = "";
		boolean reportState = true;
		boolean reportStateValue = true;
		
		String serverLevel = server.getServerMonitoringLevel();
		TibcoEMSMetricInfo metricInfo = (TibcoEMSMetricInfo) 
		TibcoEMSContext.getServerStatusMetrics().get("Backup Server State");
		String metricLevel = metricInfo.getMonitoringLevel();
		
		// Both gates are worked out before the backup state is read, so each of the two metrics
		// can be hidden on its own.
		reportState = TibcoEMSFilter.shouldReportMetric(metricInfo.getVisibility(), serverLevel, metricLevel);
		
		metricInfo = (TibcoEMSMetricInfo) TibcoEMSContext.getServerStatusMetrics()
		.get("Backup Server State Value");
		metricLevel = metricInfo.getMonitoringLevel();
		
		reportStateValue = TibcoEMSFilter.shouldReportMetric(metricInfo.getVisibility(), serverLevel, metricLevel);
		
		// An active backup reports 0 and "Active"; otherwise it reports 1 and "Unknown".
		if (TibcoEMSConnectionManager.getBackupServerState(server)) 
		{
			if(reportStateValue)
			{
				metricName = server.getServerMetricPath()
				.concat("|Server|Status:").concat("Backup Server State Value");
				sendNumericMetric(metricName, 0);
			}
			if(reportState)
			{
				metricName = server.getServerMetricPath()
				.concat("|Server|Status:").concat("Backup Server State");
				sendStringMetric(metricName, "Active");
			}
		} 
		else 
		{
			if(reportStateValue)
			{
				metricName = server.getServerMetricPath()
				.concat("|Server|Status:").concat("Backup Server State Value");
				sendNumericMetric(metricName, 1);
			}
			if(reportState)
			{
				metricName = server.getServerMetricPath()
				.concat("|Server|Status:").concat("Backup Server State");
				sendStringMetric(metricName, "Unknown");
			}
		}
	}
	
	/**
	 * Swaps the "|" and ":" characters, which split metric paths, for "_" so a name stays one path
	 * segment. Example: "a|b:c" becomes "a_b_c".
	 */
	public static String replace(String str)
	{
		str = str.replace('|','_');
		str = str.replace(':','_');
		return str;
	}
}
