/*
 * Polls a TIBCO EMS server's ServerInfo through the admin API and reports server metrics under the
 * server instance's metric path plus "|Server". initialize must run first, because it stores the
 * admin connection, the server instance, that path and the monitoring level that both monitoring
 * methods use. Each monitoring call fetches a fresh ServerInfo and walks a metric table from
 * TibcoEMSContext. For each entry it calls the named getter through reflection, converts some
 * values, and sends the result through TibcoEMSMetricReporter according to the entry's data
 * recorder. startDynamicMonitoring walks the status table and startStaticMonitoring walks the
 * configuration table.
 */
package com.dorratra.soaextension.tibcoems.agent;

import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;
import com.dorratra.org.apache.log4j.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class TibcoEMSServerMonitor implements TibcoEMSBaseMonitor
{
	Logger logger=Logger.getLogger(TibcoEMSServerMonitor.class);
	SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * The thread running this monitor reads this through getMAX_RETRY_COUNT and stops after this
	 * many failed admin calls.
	 */
	private final int MAX_RETRY_COUNT=3;

	private String serverMonitoringLevel;
	private TibjmsAdmin tibjmsAdmin;	
	private ServerInfo serverInfo;
	private String serverMetricPath;
	private TibcoEMSServerInstance serverIns;

	public int getMAX_RETRY_COUNT() {
		return MAX_RETRY_COUNT;
	}

	public void initialize(TibjmsAdmin tibjmsAdmin,TibcoEMSServerInstance serverIns)
	{
		this.tibjmsAdmin=tibjmsAdmin;
		this.serverIns=serverIns;
		serverMetricPath=serverIns.getServerMetricPath();
		// For a server path "P" this gives "P|Server", so a status metric is reported as
		// "P|Server|Status:Server State".
		serverMetricPath=serverMetricPath.concat("|Server");
		serverMonitoringLevel=serverIns.getServerMonitoringLevel();
	}	

	@SuppressWarnings("unchecked")
	public void startDynamicMonitoring() throws TibjmsAdminException
	{		
		// A fresh ServerInfo is taken on each call, so the values reflect the server at this poll.
		// A TibjmsAdminException from the admin call leaves the method and is handled by the
		// calling thread.
		serverInfo=tibjmsAdmin.getInfo();		
		String metricPrefix=serverMetricPath.concat("|Status:");
		serverInfo.getBackupName();

		if(serverInfo!=null){
			@SuppressWarnings("rawtypes")
			Class serverInfoClass=serverInfo.getClass();

			HashMap<String,TibcoEMSMetricInfo> serverStatusMetrics = TibcoEMSContext.getServerStatusMetrics();
			Iterator it=serverStatusMetrics.keySet().iterator();			

			while(it.hasNext())
			{
				boolean valueRetrieved=false;
				String metricKey=it.next().toString();			
				TibcoEMSMetricInfo tibcoEmsMetricInfo = serverStatusMetrics.get(metricKey);

				int visibility = tibcoEmsMetricInfo.getVisibility();
				String metricMonitoringLevel = tibcoEmsMetricInfo.getMonitoringLevel();
				// Entries that the filter rejects for this server's monitoring level are skipped
				// before any reflection call.
				boolean isMonitoringOn = TibcoEMSFilter.shouldReportMetric(visibility, serverMonitoringLevel, metricMonitoringLevel);
				if(!isMonitoringOn)
					continue;

				String methodName=tibcoEmsMetricInfo.getMethodName();
				Object metricValue=null;								

				try {
					// The table holds only a getter name, which is looked up as a public
					// no-argument method on ServerInfo's runtime class. A misspelt name or one
					// that needs arguments ends in NoSuchMethodException, and the metric is
					// skipped with a warning.
					Method serverStatsMethod= serverInfoClass.getMethod(methodName);
					metricValue=serverStatsMethod.invoke(serverInfo);		

					if(metricValue==null)
						continue;

					// A raw state of 3 is reported as "Standby" and any other number as "Active".
					if(metricKey.equalsIgnoreCase("Server State")){
						if(new Integer(metricValue.toString())==3)
							metricValue="Standby";
						else
							metricValue="Active";
					}
					else if(metricKey.equalsIgnoreCase("Backup Server State")){
						if(metricValue==null)
							continue;
						// The value read from ServerInfo is stored on the server instance as its
						// fault-tolerant URL before the connection manager is asked for the backup
						// state. A true result becomes "Active" and false becomes "Unknown".
						serverIns.setFaultTolerantURL(metricValue.toString());
						if(TibcoEMSConnectionManager.getBackupServerState(serverIns))
							metricValue="Active";
						else
							metricValue="Unknown";
					}
					else if(metricKey.equalsIgnoreCase("Backup Server State Value")){
						if(metricValue==null)
							continue;
						serverIns.setFaultTolerantURL(metricValue.toString());
						// Same check as the string form, reported as a number: 0 when the backup
						// check returns true, 1 otherwise.
						if(TibcoEMSConnectionManager.getBackupServerState(serverIns))
							metricValue=0;
						else
							metricValue=1;
					}
					else if(metricKey.equalsIgnoreCase("Server State Value")){
						// Numeric twin of "Server State": a raw 3 becomes 1 and anything else
						// becomes 0, so 4 gives 0.
						if(Integer.parseInt(metricValue.toString())==3)
							metricValue=1;
						else
							metricValue=0;
					}
					// Set only after the getter and any conversion succeed, so an exception
					// anywhere above leaves it false and the metric is not sent.
					valueRetrieved=true;
				} catch (SecurityException se) {
					logger.warn("Unable to call '"+methodName+"' method to report '"+metricKey+"' metric.");
					logger.debug(se.getMessage());
				} catch (NoSuchMethodException nsm) {
					logger.warn("Unable to call '"+methodName+"' method to report '"+metricKey+"' metric.");
					logger.debug(nsm.getMessage());
				} catch (IllegalArgumentException ie) {
					logger.warn("Unable to call '"+methodName+"' method to report '"+metricKey+"' metric.");
					logger.debug(ie.getMessage());
				} catch (IllegalAccessException iae) {
					logger.warn("Unable to call '"+methodName+"' method to report '"+metricKey+"' metric.");
					logger.debug(iae.getMessage());
				} catch (InvocationTargetException vte) {
					logger.warn("Unable to call '"+methodName+"' method to report '"+metricKey+"' metric.");
					logger.debug(vte.getMessage());
				}
				catch (Throwable th) {
					logger.warn("Unexpected error caught while reporting Status metrics for Server.");
					logger.debug(th.getMessage());
				}

				if(!valueRetrieved)
					continue;

				// Recorders 0, 1 and 3 parse the value's text as a long, so a converted string
				// such as "Active" must be paired with recorder 2. A value that does not parse
				// throws from here, outside the try above.
				switch (tibcoEmsMetricInfo.getDataRecorder()) {
				case 0:
					TibcoEMSMetricReporter.sendNumericMetric(metricPrefix.concat(metricKey), new Long(metricValue.toString()));
					break;
				case 1:
					TibcoEMSMetricReporter.sendIntervalCouterMetric1(metricPrefix.concat(metricKey), new Long(metricValue.toString()));
					break;
				case 2:
					TibcoEMSMetricReporter.sendStringMetric(metricPrefix.concat(metricKey), String.valueOf(metricValue));	
					break;
				case 3:
					TibcoEMSMetricReporter.sendAverageMetric(metricPrefix.concat(metricKey), new Long(metricValue.toString()));
					break;
				default:
					logger.warn("Unknown DataRecorder found for metric '"+metricKey+"'.");	
				}
			}		
		}
	}

	@SuppressWarnings("unchecked")
	public void startStaticMonitoring() throws TibjmsAdminException {				
		serverInfo=tibjmsAdmin.getInfo();
		serverInfo.getBackupName();		

		// Configuration metrics are reported under "P|Server|Configuration:" plus the table key.
		String metricPrefix=serverMetricPath.concat("|Configuration:");
		@SuppressWarnings("rawtypes")
		Class serverInfoClass=serverInfo.getClass();	

		HashMap<String,TibcoEMSMetricInfo> serverConfigurationMetrics = TibcoEMSContext.getServerConfigurationMetrics();
		Iterator it=serverConfigurationMetrics.keySet().iterator();

		while (it.hasNext())
		{
			boolean valueRetrieved=false;
			String metricKey=it.next().toString();

			// On servers whose version string contains "4.4.", this key is sent as the string
			// "false" without a reflection call and before the level filter is applied.
			if(metricKey.equalsIgnoreCase("Multicast Enabled") && TibcoEMSThreadBuilder.isOldVersion(serverIns)){
				TibcoEMSMetricReporter.sendStringMetric(metricPrefix.concat(metricKey), String.valueOf(false));
				continue;
			}

			TibcoEMSMetricInfo tibcoEmsMetricInfo = serverConfigurationMetrics.get(metricKey);

			int visibility = tibcoEmsMetricInfo.getVisibility();
			String metricMonitoringLevel = tibcoEmsMetricInfo.getMonitoringLevel();
			boolean isMonitoringOn = TibcoEMSFilter.shouldReportMetric(visibility, serverMonitoringLevel, metricMonitoringLevel);
			if(!isMonitoringOn)
				continue;

			String methodName=tibcoEmsMetricInfo.getMethodName();
			Object metricValue=null;

			try {
				Method configurationMethod = serverInfoClass.getMethod(methodName);
				metricValue=configurationMethod.invoke(serverInfo);	

				if(metricValue==null)
					continue;

				valueRetrieved=true;

				if(metricKey.equalsIgnoreCase("Server Start Time")){
					// The getter's result is replaced by the start time from getStartTime,
					// formatted as yyyy-MM-dd HH:mm:ss in the JVM's default time zone.
					metricValue=dateFormatter.format(new Date(serverInfo.getStartTime()));
				}	

				if(metricKey.equalsIgnoreCase("Statistics Cleanup Interval (sec)")||
						metricKey.equalsIgnoreCase("Route Recover Interval (sec)")){
					// Divides by 1000 so the value matches the "(sec)" in the key. Integer
					// division applies, so 60000 becomes 60 and 1500 becomes 1.
					metricValue=((long)metricValue)/1000;
				}
			} catch (SecurityException se) {
				logger.warn("Unable to call '"+methodName+"' method to report '"+metricKey+"' metric.");
				logger.debug(se.getMessage());
			} catch (NoSuchMethodException nsm) {
				logger.warn("Unable to call '"+methodName+"' method to report '"+metricKey+"' metric.");
				logger.debug(nsm.getMessage());
			} catch (IllegalArgumentException ie) {
				logger.warn("Unable to call '"+methodName+"' method to report '"+metricKey+"' metric.");
				logger.debug(ie.getMessage());
			} catch (IllegalAccessException iae) {
				logger.warn("Unable to call '"+methodName+"' method to report '"+metricKey+"' metric.");
				logger.debug(iae.getMessage());
			} catch (InvocationTargetException vte) {
				logger.warn("Unable to call '"+methodName+"' method to report '"+metricKey+"' metric.");
				logger.debug(vte.getMessage());
			}
			catch (Throwable th) {
				logger.warn("Unexpected error caught while reporting Configuration metrics for Server.");
				logger.debug(th.getMessage());
			}

			if(!valueRetrieved)
				continue;

			switch (tibcoEmsMetricInfo.getDataRecorder()) {
			case 0:
				TibcoEMSMetricReporter.sendNumericMetric(metricPrefix.concat(metricKey), new Long(metricValue.toString()));
				break;
			case 1:
				TibcoEMSMetricReporter.sendIntervalCouterMetric1(metricPrefix.concat(metricKey), new Long(metricValue.toString()));
				break;
			case 2:
				TibcoEMSMetricReporter.sendStringMetric(metricPrefix.concat(metricKey), String.valueOf(metricValue));
				break;
			case 3:
				TibcoEMSMetricReporter.sendAverageMetric(metricPrefix.concat(metricKey), new Long(metricValue.toString()));
				break;
			default:
				logger.warn("Unknown DataRecorder found for metric '"+metricKey+"'.");
			}
		}
	}
}
