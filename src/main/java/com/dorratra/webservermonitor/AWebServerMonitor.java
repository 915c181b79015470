/*
 * Polls one web server on a background thread and reports what it finds as metrics under a path
 * built from category, subcategory and server name. The constructor creates the polling thread,
 * which stores the config; startMonitor launches it and stopMonitor asks it to finish. Each poll
 * sends a GET to the server URL joined with the subclass's performance path and reports
 * availability, info and interval metrics, and on a 200 response it passes the body to the
 * subclass's reportPerformanceMetrics. On a non-200 status it removes the Performance metrics, on
 * any error it reports availability 0 and removes the server's metrics, and then it sleeps for the
 * refresh interval.
 */
package com.dorratra.webservermonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * This abstract class is the base class for all monitors for web servers. It
 * contains the logic for starting the monitor polling the performance data
 * from the web server and reporting it as metrics.
 */
public abstract class AWebServerMonitor {
	
	public static final int kDefaultRefreshFrequencyInSeconds = 15;

	/**
	 * Replaces the global https registration with one using AuthSSLProtocolSocketFactory on
	 * default port 443; a failure is only logged, and the previous registration stays in effect.
	 */
	public static void registerSSLProtocolSocketFactory() {
		try {
			Protocol.registerProtocol("https", new org.apache.commons.httpclient.protocol.Protocol("https", new AuthSSLProtocolSocketFactory(), 443));
		} catch (Exception e) {
			IntroscopeLogger.getLogger().error("Error while registering SSL Protocol");
		}	
	}

	protected abstract String getCategoryDisplayName();
	protected abstract String getSubCategoryDisplayName();
	protected abstract String getServerTypeName();
	/**
	 * Receives a reader over the body of a 200 response; the poll loop closes it afterwards.
	 */
	protected abstract void reportPerformanceMetrics(BufferedReader reader,String serverName, String performanceDataURL) throws IOException;
	protected abstract String getPerformanceDataURL();

	/**
	 * Starts polling; called once the subclass constructor has set what the abstract methods use.
	 */
	protected void startMonitor() {
		// Thread.start may run only once per monitor, and a second call throws
		// IllegalThreadStateException.
		fExecutor.start();
	}

	/**
	 * Only sets a flag: the thread finishes its current poll and sleep before it checks the flag
	 * and exits.
	 */
	protected void stopMonitor() {
		fExecutor.stopMonitor();
	}

	/**
	 * Assigned by the Executor constructor, so it is set by the time this class's constructor
	 * returns; the loop rereads its fields on every poll.
	 */
	protected WebServerConfig fConfig;
	
	public AWebServerMonitor(WebServerConfig config) {
		super();
		fExecutor = new Executor(config);		
	}

	private Executor fExecutor;

	private class Executor extends Thread {

		private boolean isStopped = false;

		public Executor(WebServerConfig config) {
			fConfig = config;
		}
		
		/**
		 * One HttpClient serves every poll of this thread.
		 */
		public void run() {
			HttpClient httpClient = new HttpClient();			
			while (!isStopped) {
				String fServerURL = fConfig.fServerURL;
				GetMethod httpget = null;
				URI performanceURI = null;
				String serverStatusURL = null;
				String performanceDataURL = getPerformanceDataURL();
				serverStatusURL = fConfig.fServerURL + (fConfig.fServerURL.endsWith("/") ? "" : "/") + performanceDataURL;
				try {
					// Escapes the path as UTF-8 (false means the input is not yet escaped), so a
					// space becomes %20 in the URL actually requested.
					performanceURI = new URI(performanceDataURL, false, "UTF-8");
					serverStatusURL = fConfig.fServerURL + (fConfig.fServerURL.endsWith("/") ? "" : "/") + performanceURI.toString();
				}
				catch (URIException ue) {
					IntroscopeLogger.getLogger().warn("Could not connect to server. Bad URL specified : " + serverStatusURL);
					// Returning ends run, so a bad or null performance path stops this monitor's
					// polling for good without reporting availability.
					return;
				}
				catch(NullPointerException ue) {
					IntroscopeLogger.getLogger().warn("Could not connect to server. URL specified is null: " + serverStatusURL);
					return;
				
				}

				
				String serverName = fConfig.fServerName;
				InputStream availStream = null;
				BufferedReader reader = null;
				try {
					/**
					 * Report availability and info metrics for the configured
					 * web server instance.
					 */
					IntroscopeLogger.getLogger().debug("Going to get metrics for : " + serverStatusURL);
					// Here the string is treated as already escaped, so it is not escaped a second
					// time.
					URI statusURI = new URI(serverStatusURL, true);
					httpget = new GetMethod(statusURI.getEscapedPathQuery());
					int status = httpClient.executeMethod(AuthSSLProtocolSocketFactory.getHostConfiguration(statusURI, fConfig.fmode), httpget);
					IntroscopeLogger.getLogger().debug("" + status + " is the Status for : " + serverStatusURL);
					availStream = httpget.getResponseBodyAsStream();
					// Any HTTP response, whatever its status, counts as available.
					reportAvailabilityMetric("Availability Status", 1/* == Available */, serverName);
					reportInfoMetric("ServerURL", fConfig.fServerURL.toString(), serverName);
					
					Header serverVersionHeader = httpget.getResponseHeader("Server");
					if (serverVersionHeader == null) {
						 IntroscopeLogger.getLogger().info("Couldn't get server version " + fServerURL, null);
					} else {
						HeaderElement[] serverVersionElements = serverVersionHeader.getElements();
						// ServerVersion is reported only when the Server header has exactly one
						// element.
						if (serverVersionElements.length != 1) {
							IntroscopeLogger.getLogger().info("Couldn't get server version " + fServerURL, null);
						}else {
							String serverVersion = serverVersionElements[0].getName();
							reportInfoMetric("ServerVersion", serverVersion, serverName);
						}
					}
					reportIntervalMetric("Reporting Interval (s)",fConfig.fRefreshFrequencyInSeconds , serverName);
				// Mode is reported only for https server URLs, and a mode starting with permissive
				// selects the permissive value.
				if (fConfig.fServerURL.startsWith("https")) {
						if (fConfig.fmode.startsWith("permissive")) {
							reportInfoMetric("Mode", GlobalConstants.permMode, serverName);
						} else {
							reportInfoMetric("Mode", GlobalConstants.nonPermMode, serverName);
						}
					}
		
					/**
					 * Next, report the performance data returned by the web
					 * server in the HTTP response body.
					 */
					if (status == HttpStatus.SC_OK) {
						// The body is parsed only when the status is 200.
						reader = new BufferedReader(new InputStreamReader(availStream));
						IntroscopeLogger.getLogger().debug("Opened reader for : " + serverStatusURL);
						reportPerformanceMetrics(reader, serverName,performanceDataURL);
						IntroscopeLogger.getLogger().debug("Reported perf metrics for : " + serverStatusURL);
					} else {
						IntroscopeLogger.getLogger().error("Could not get performance metrics from server : " +  serverStatusURL);
						// On a non-200 status only the Performance subtree is removed, so the
						// availability and info metrics stay.
						String name = GlobalConstants.monitoredServers + getCategoryDisplayName() + "s|" + getSubCategoryDisplayName() + "|" + serverName + "|Performance";
						int removedMetricCount = IntroscopeMetricReporter.removeMetrics(name);
						if (removedMetricCount > 0) {
							IntroscopeLogger.getLogger().debug("Removed Performance Metrics matching " + name + " since perf data is not available");
						}
					}
				} catch (Throwable ioe) {				
					/**
					 * If Web Server is not available, report metric for
					 * Availability
					 */
					reportAvailabilityMetric("Availability Status", 0/* == Not Available */, serverName);
					// This prefix is shared by every metric reported for this server.
					String name = GlobalConstants.monitoredServers + getCategoryDisplayName() + "s|" + getSubCategoryDisplayName() + "|" + serverName;
					int removedMetricCount = IntroscopeMetricReporter.removeMetrics(name);
					if (removedMetricCount > 0) {
						IntroscopeLogger.getLogger().debug("Removed Metrics matching " + name + " since availability is zero");
					}

					// The handshake hint depends on the exception's exact string form, as in
					// discovery.
					if (ioe.toString().startsWith("javax.net.ssl.SSLHandshakeException: Remote host closed connection during handshake") || ioe.toString().startsWith("javax.net.ssl.SSLHandshakeException: Received fatal alert: handshake_failure")) {
						IntroscopeLogger.getLogger().error("Could not get metrics from server : " + fServerURL +" Could be due to unsupported protocol or cipherSuite being used", ioe);
					} else {
						IntroscopeLogger.getLogger().error("Could not get metrics from server : " + fServerURL, ioe);
					}										

				} finally {
					// Close errors are ignored so that releaseConnection below still runs and the
					// connection goes back to the client for the next poll.
					try {
						if (availStream != null) {
							availStream.close();
						}
						if (reader != null) {
							reader.close();
						}
					}catch (IOException e) {
						
					}
					if (httpget != null) {
						httpget.releaseConnection();
					}
				}
				try {
					// Seconds become milliseconds, e.g. 15 gives 15000; an interrupt breaks the
					// loop and ends the thread.
					Thread.sleep(fConfig.fRefreshFrequencyInSeconds * 1000);
				} catch (InterruptedException e) {
					break;
				}
			}
		}

		/**
		 * Read at the top of each loop pass.
		 */
		public void stopMonitor() {
			isStopped = true;
		}
	}
	
	protected void reportAvailabilityMetric(String name, int value, String serverName) {

		// Every metric path has the form monitoredServers + category + "s|" + subcategory + "|" +
		// server name + node + name, so a category X appears as Xs.
		String metric = GlobalConstants.monitoredServers + getCategoryDisplayName() + "s|" + getSubCategoryDisplayName() + "|" + serverName + GlobalConstants.availNode + name;
		IntroscopeMetricReporter.reportIntCounter(metric, value);

	}
	/**
	 * Unlike reportInfoMetric, the value is reported as an int counter under the info node.
	 */
	protected void reportIntervalMetric(String name, int value, String serverName) {
		String metric = GlobalConstants.monitoredServers + getCategoryDisplayName() + "s|" + getSubCategoryDisplayName() + "|" + serverName + GlobalConstants.infoNode + name;
		IntroscopeMetricReporter.reportIntCounter(metric, value);
	}
	
	protected void reportInfoMetric(String name, String value, String serverName) {
		String metric = GlobalConstants.monitoredServers + getCategoryDisplayName() + "s|" + getSubCategoryDisplayName() + "|" + serverName + GlobalConstants.infoNode + name;
		IntroscopeMetricReporter.reportStringEvent(metric, value);
	}

	protected void reportPerformanceMetric(String name, int value, String serverName) {
	
		String metric = GlobalConstants.monitoredServers + getCategoryDisplayName() + "s|" + getSubCategoryDisplayName() + "|" + serverName + GlobalConstants.performanceNode + name;
		IntroscopeMetricReporter.reportIntCounter(metric, value);
	}
	
	/**
	 * The qualifier and name are joined with a colon under performanceNode1, e.g. qualifier q and
	 * name n end the path with q:n.
	 */
	protected void reportPerformanceMetric(String name, String qualifier, int value, String serverName) {
	
		String metric = GlobalConstants.monitoredServers + getCategoryDisplayName() + "s|" + getSubCategoryDisplayName() + "|" + serverName + GlobalConstants.performanceNode1 + qualifier
				+ ":" + name;
		IntroscopeMetricReporter.reportIntCounter(metric, value);
	}
	
	/**
	 * Same path as reportPerformanceMetric, but reported as an average instead of a counter.
	 */
	protected void reportAveragePerformanceMetric(String name, int value, String serverName) {
		
		String metric = GlobalConstants.monitoredServers + getCategoryDisplayName() + "s|" + getSubCategoryDisplayName() + "|" + serverName + GlobalConstants.performanceNode + name;
		IntroscopeMetricReporter.reportIntAverage(metric, value);
	}
}
