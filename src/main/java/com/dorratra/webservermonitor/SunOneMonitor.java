/*
 * Turns a line-based performance report read from a Sun ONE family server into integer metrics,
 * each passed to reportPerformanceMetric with a display name, an optional category and the server
 * name. The constructor stores the server type and the relative metrics path, which the
 * display-name and URL methods return. Between calls, reportPerformanceMetrics keeps the last
 * cumulative request count, so requests per interval can be reported from the second parsed report
 * onward.
 */
package com.dorratra.webservermonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class SunOneMonitor extends AWebServerMonitor {
	/**
	 * Cumulative request count from the previous report; -1 means there is no baseline yet, so the
	 * first report, and the first one after the counter drops, yields no requests-per-interval
	 * value.
	 */
	private long fPreviousTotalRequests = -1;
	private String fPerfURL;
	private String fServerType;

	public SunOneMonitor(WebServerConfig config) {
		super(config);
		fServerType = config.fServerType;
		// A missing or empty metrics URL falls back to the relative path ".perf".
		if(config.fMetricsURL != null && config.fMetricsURL.length() != 0)
			this.fPerfURL =  config.fMetricsURL; 
		else
			this.fPerfURL = ".perf";
	}
	
	protected String getCategoryDisplayName() {
		return GlobalConstants.sunoneFamily;
	}
	
	protected String getSubCategoryDisplayName() {
		// Takes the part after the first colon and turns any later colons into dots:
		// "Sun-ONE:Netscape-Enterprise" gives "Netscape-Enterprise" and "A:B:C" gives "B.C". A
		// type with no colon is returned whole.
		if (fServerType.indexOf(':') == -1)
			return fServerType;
		else
			return fServerType.substring(fServerType.indexOf(':') + 1).replace(':', '.');
	}
	
	protected String getServerTypeName() {
		return fServerType;
	}
	/**
	 * This gets the complete URL for polling performance metrics. 
	 */
	protected String getPerformanceDataURL() {
		// Returns the configured or default path as stored, without adding a host part.
		String perfURL = fPerfURL + "";
		return perfURL;
	}
	
	/**
	 * Reads the report to its end and matches each line against known prefixes in order. The first
	 * match wins, and lines that match nothing are ignored. Each parse sits in its own try block,
	 * so a malformed value stops only the rest of that line's metrics, while metrics already
	 * reported from that line stay reported.
	 */
	protected void reportPerformanceMetrics(BufferedReader reader, String serverName, String perfURLs) 
	throws IOException 
	{
		// Counts lines whose prefix matched, even if their values then failed to parse; a count of
		// zero triggers the warning at the end.
		int validLines = 0;
		String line = reader.readLine();	
		String val;
		while (line != null) { 
			if (line.startsWith("Current/Peak/Limit Queue Length")) { 
				validLines ++;
				try {
					val = line.substring("Current/Peak/Limit Queue Length".length()).trim();
					// The text after the prefix holds three slash-separated counts: "0/12/4096"
					// reports 0, 12 and 4096 in that order. A missing token throws and skips the
					// remaining metrics.
					StringTokenizer tokenizer = new StringTokenizer(val, "/");
					reportPerformanceMetric("Current Queue Length", "Connection Queue", Integer.parseInt(tokenizer.nextToken()),
							serverName);
					reportPerformanceMetric("Peak Queue Length", "Connection Queue", Integer.parseInt(tokenizer.nextToken()), 
							serverName);
					reportPerformanceMetric("Maximum Allowed Queue Length", "Connection Queue", 
							Integer.parseInt(tokenizer.nextToken()), serverName);
				} catch (Throwable e) {}
			} else if (line.startsWith("Total Connections Queued")) {
				validLines ++;
				try {
					val = line.substring("Total Connections Queued".length()).trim();
					reportPerformanceMetric("Total Connections Queued", "Connection Queue", Integer.parseInt(val), serverName);
				} catch (Throwable e) {}
			} else if (line.startsWith("Average Queueing Delay")) {
				validLines ++;
				try {
					// Cuts the unit off by length, so the line must end with "milliseconds":
					// "Average Queueing Delay 0.25 milliseconds" yields "0.25", which is reported
					// as 0 after truncation to int.
					val = line.substring("Average Queueing Delay".length(), 
							 line.length() - "milliseconds".length()).trim();
					reportPerformanceMetric("Average Queueing Delay (ms)", "Connection Queue",(int) Float.parseFloat(val), serverName);
				} catch (Throwable e) {}
			} else if (line.startsWith("KeepAliveCount")) {
				validLines ++;
				try {
					val = line.substring("KeepAliveCount".length()).trim();
					// Two tokens, current then maximum, e.g. "5/256".
					StringTokenizer tokenizer = new StringTokenizer(val, "/");
					reportPerformanceMetric("Current KeepAlive Connections", "KeepAlive Info", Integer.parseInt(tokenizer.nextToken()),
							serverName);
					reportPerformanceMetric("Maximum Allowed KeepAlive Connections", "KeepAlive Info", 
							Integer.parseInt(tokenizer.nextToken()), serverName);
				} catch (Throwable e) {}
			} else if (line.startsWith("KeepAliveHits")) {
				validLines ++;
				try {
					val = line.substring("KeepAliveHits".length()).trim();
					reportPerformanceMetric("KeepAlive Hits", "KeepAlive Info", Integer.parseInt(val), serverName);
				} catch (Throwable e) {}
			} else if (line.startsWith("KeepAliveFlushes")) {
				validLines ++;
				try {
					val = line.substring("KeepAliveFlushes".length()).trim();
					reportPerformanceMetric("KeepAlive Flushes", "KeepAlive Info",Integer.parseInt(val), serverName);
				} catch (Throwable e) {}
			} else if (line.startsWith("KeepAliveTimeouts")) {
				validLines ++;
				try {
					val = line.substring("KeepAliveTimeouts".length()).trim();
					reportPerformanceMetric("KeepAlive Timeouts", "KeepAlive Info",
												 Integer.parseInt(val), serverName);
				} catch (Throwable e) {}
			} else if (line.startsWith("Active Sessions")) {
				validLines ++;
				try {
					val = line.substring("Active Sessions".length()).trim();
					reportPerformanceMetric("Active Sessions", "Session Creation Info", Integer.parseInt(val), serverName);
				} catch (Throwable e) {} 
			} else if (line.startsWith("Total Sessions Created")) {
				validLines ++;
				try {
					val = line.substring("Total Sessions Created".length()).trim();
					StringTokenizer tokenizer = new StringTokenizer(val, "/");
					reportPerformanceMetric("Total Sessions Created", "Session Creation Info",Integer.parseInt(tokenizer.nextToken()),
							serverName);
					reportPerformanceMetric("Maximum Allowed Sessions", "Session Creation Info", 
							Integer.parseInt(tokenizer.nextToken()), serverName);
				} catch (Throwable e) {}
			} else if (line.startsWith("CacheEntries")) {
				validLines ++;
				try {
					val = line.substring("CacheEntries".length()).trim();
					StringTokenizer tokenizer = new StringTokenizer(val, "/");
					reportPerformanceMetric("Current Cache Entries", "Cache Info",Integer.parseInt(tokenizer.nextToken()),
							serverName);
					reportPerformanceMetric("Maximun Allowed Cache Entries", "Cache Info", 
							Integer.parseInt(tokenizer.nextToken()), serverName);
				} catch (Throwable e) {}
			} else if (line.startsWith("Hit Ratio")) {
				validLines ++;
				try {
					// The counts end one character before the opening parenthesis: "Hit Ratio
					// 350/500 (70.00%)" yields "350/500", reported as 350 hits and 500 lookups.
					val = line.substring("Hit Ratio".length(), line.indexOf("(") - 1).trim();
					StringTokenizer tokenizer = new StringTokenizer(val, "/");
					reportPerformanceMetric("Number of Cache Hits", "Cache Info", Integer.parseInt(tokenizer.nextToken()),
							serverName);
					reportPerformanceMetric("Number of Cache Lookups", "Cache Info", 
							Integer.parseInt(tokenizer.nextToken()), serverName);
					// The percentage is parsed from the parenthesised part and truncated to an
					// int.
					val = line.substring(line.indexOf("(") + 1, line.indexOf("%)") - 1).trim();
					reportPerformanceMetric("Cache Hit Percentage", "Cache Info",
							(int)Float.parseFloat(val), serverName);
				} catch (Throwable e) {}
			} else if (line.startsWith("Maximum Age")) {
				validLines ++;
				try {
					val = line.substring("Maximum Age".length()).trim();
					reportPerformanceMetric("Maximum Age", "Cache Info",
							Integer.parseInt(val), serverName);
				} catch (Throwable e) {}
			} else if (line.startsWith("Idle/Peak/Limit")) {
				validLines ++;
				try {
					val = line.substring("Idle/Peak/Limit".length()).trim();
					StringTokenizer tokenizer = new StringTokenizer(val, "/");
					reportPerformanceMetric("Current Number of Idle Threads in Pool", "Native Thread Pools", Integer.parseInt(tokenizer.nextToken()),
							serverName);
					reportPerformanceMetric("Peak Number of Threads in Pool", "Native Thread Pools", 
							Integer.parseInt(tokenizer.nextToken()), serverName);
					reportPerformanceMetric("Maximum Allowed Number of Threads in Pool", "Native Thread Pools", 
							Integer.parseInt(tokenizer.nextToken()), serverName);
				} catch (Throwable e) {}
			} else if (line.startsWith("Work Queue Length/Peak/Limit")) {
				validLines ++;
				try {
					val = line.substring("Work Queue Length/Peak/Limit".length()).trim();
					StringTokenizer tokenizer = new StringTokenizer(val, "/");
					reportPerformanceMetric("Current Work Queue Length", "Native Thread Pools", Integer.parseInt(tokenizer.nextToken()),
							serverName);
					reportPerformanceMetric("Peak Work Queue Length", "Native Thread Pools", 
							Integer.parseInt(tokenizer.nextToken()), serverName);
					reportPerformanceMetric("Maximum Allowed Work Queue Length", "Native Thread Pools", 
							Integer.parseInt(tokenizer.nextToken()), serverName);
				} catch (Throwable e) {}
			} else if (line.startsWith("Total number of requests:")) {
				validLines ++;
				try {
					long totalRequests = Long.parseLong(line.substring("Total number of requests:".length()).trim());
					// clear if server restarted
					if (totalRequests < fPreviousTotalRequests)
						fPreviousTotalRequests = -1;
					if (fPreviousTotalRequests != -1) {  //only report requests per interval once we have baseline data - previous requests
						// The difference is taken in double and then cast to int. With a previous
						// count of 1000 and a current count of 1250, this reports 250. A current
						// count of 900 would already have reset the baseline above, so nothing is
						// reported and 900 becomes the new baseline.
						int reqPerInt = (int)((double)totalRequests - fPreviousTotalRequests);
						if(reqPerInt >= 0)
							reportPerformanceMetric("Requests Per Interval", reqPerInt, 
							serverName);
					}
					// Stored after every successfully parsed count, including the first one and
					// the one after a reset, so the next report has a baseline.
					fPreviousTotalRequests = totalRequests;
				} catch (Throwable e) {}
			} else if (line.startsWith("Request processing time:")) {
				validLines ++;
				try {
					val = line.substring("Request processing time:".length()).trim();
					val = val.substring(0, val.lastIndexOf(" ")).trim(); //takes off the word 'seconds'
					int avgResponseTime = (int)(Float.parseFloat(val) * 1000);
					// Uses the overload without a category. "Request processing time: 0.0421
					// seconds" becomes "0.0421" once the last word is removed, then 42 ms after
					// scaling by 1000 and truncating.
					reportPerformanceMetric("Average Response Time (ms)", avgResponseTime, 
							serverName);
				} catch (Throwable e) {}
			}       
			line = reader.readLine();
		} 
		 // Only logs a warning; the method still returns normally when nothing was recognised.
		 if (validLines == 0) {
				IntroscopeLogger.getLogger().warn("Unable to detect expected metrics for the server " + serverName + ". Please check whether the base type of this server and performance metrics url are correct or not." );
		 }
	}
}
