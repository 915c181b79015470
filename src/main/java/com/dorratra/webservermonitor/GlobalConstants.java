/*
 * Holds the fixed strings the monitor uses: metric path pieces, server family names, the
 * status-page keys it recognises and the metric names it reports.
 */
package com.dorratra.webservermonitor;

public class GlobalConstants {

	public static final String monitoredServers = new String("Monitored Servers|"); 
	public static final String discoveredServers = new String("Discovered Servers|");	
	public static final String pingURL = new String("/wily-ppws-ping");
	public static final String protocol = new String("http://"); 
	public static final String secureProtocol = new String("https://");
	public static final String availNode = new String("|Availability:");
	public static final String infoNode = new String("|Info:");
	public static final String performanceNode = new String("|Performance:");
	public static final String performanceNode1 = new String("|Performance|");
	public static final String apacheFamily = new String("Apache Web Server");
	public static final String iisFamily = new String("Microsoft-IIS Web Server");
	public static final String sunoneFamily = new String("Sun-ONE Web Server");
	public static final String ipMetric = new String(":IPAddress");
	public static final String portMetric = new String(":Port");
    /**
     * Display labels for the two trust modes; the SSL factory matches the lower-case prefixes
     * permissive and non-permissive, not these strings.
     */
    public static final String permMode = new String("Permissive");
    public static final String nonPermMode = new String("Non-Permissive");
    
    //Metrics Static String
    public static final String busyWorkers = new String("BusyWorkers");
    /**
     * BusyServers and IdleServers are accepted in place of the worker keys. Status keys are
     * compared case-sensitively with the trimmed text before the first colon, while custom aliases
     * are looked up by the lower-cased key.
     */
    public static final String busyServers = new String("BusyServers");
    public static final String idleWorkers = new String("IdleWorkers");
    public static final String idleServers = new String("IdleServers");    
    public static final String cpuLoad = new String("CPULoad");
    public static final String totalAccesses = new String("Total Accesses");
    public static final String totalKbytes = new String("Total kBytes");
    public static final String scoreboard = new String("Scoreboard");
	
	// for Apache Web Server
	public static final String apacheBPI = new String("Bytes Transferred Per Interval");
	/**
	 * Names under which the per-interval deltas, the CPU load and the worker counts are reported.
	 */
	public static final String apacheRPI = new String("Requests Per Interval");
	public static final String apacheCPCL  = new String("Current Percentage CPU Load");
	public static final String apacheCIW = new String("Current Number Of Idle Workers");
	public static final String apacheCBW = new String("Current Number Of Busy Workers");
	/**
	 * Parent name under which the scoreboard percentages below are reported.
	 */
	public static final String apacheSCBD = new String("Current Status of Worker Processes/Threads (%)");
	/**
	 * One name per scoreboard character, in the order _ S R W K D C L G I . that
	 * reportScoreboardMetrics handles.
	 */
	public static final String apacheWFC = new String("Waiting for Connection");
	public static final String apacheSU = new String("Starting up");
	public static final String apacheRR = new String("Reading Request");
	public static final String apacheSR = new String("Sending Reply");
	public static final String apacheKA = new String("Keepalive (read)");
	public static final String apacheDL = new String("DNS Lookup");
	public static final String apacheCC = new String("Closing connection");
	public static final String apacheL = new String("Logging");
	public static final String apacheGF = new String("Gracefully finishing");
	public static final String apacheICW = new String("Idle cleanup of worker");
	public static final String apacheOSWCP = new String("Open slot with no current process");

}
