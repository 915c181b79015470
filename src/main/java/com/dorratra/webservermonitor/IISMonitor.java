/*
 * Polls an IIS-style text page of name=value lines and reports selected counters to the agent,
 * keeping the previous poll's values so cumulative "Total" counters can be sent as per-interval
 * differences. reportPerformanceMetrics parses one response into perSecCur, calls
 * reportIntervalMetrics to compare it with perSecPrev, and then makes the current map the new
 * baseline. getQualifier's fixed name lists decide which metrics are reported and the group each
 * is filed under, and names in no list are dropped. The first poll only builds a baseline and
 * reports nothing.
 */
package com.dorratra.webservermonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class IISMonitor extends AWebServerMonitor {

  private String fPerfURL;
  private String fServerType;
  /**
   * Values from the previous poll, keyed by metric name; null until the first response has been
   * parsed.
   */
  private HashMap  perSecPrev;
  /**
   * Values being collected from the response now being read; replaced by a fresh map after each
   * report.
   */
  private HashMap  perSecCur;

  protected String getCategoryDisplayName() {
    return GlobalConstants.iisFamily;
  }

  protected String getSubCategoryDisplayName() {
    // With no colon the whole type is used; otherwise the text after the first colon is kept with
    // further colons turned into dots, so "A:B:C" gives "B.C".
    if(fServerType.indexOf(':') == -1){
      return fServerType;
    } else {
      return fServerType.substring(fServerType.indexOf(':')+1).replace(':','.');
    }
  }

  public IISMonitor(WebServerConfig config) {
    super(config);
    fServerType = config.fServerType;
    perSecPrev = null;
    perSecCur  = new HashMap();
    // A null or empty URL in the config falls back to the default path.
    if(config.fMetricsURL == null || config.fMetricsURL.length() == 0){
      fPerfURL = new String("iisperfstats");
    } else {
      fPerfURL = config.fMetricsURL;
    }
  }

  protected String getServerTypeName() {
    return fServerType;
  }

  protected String getPerformanceDataURL() {
    return fPerfURL + "";
  }


  protected void reportPerformanceMetrics(
     java.io.BufferedReader     reader,
     java.lang.String           serverName,
     java.lang.String           perfURL)
     throws IOException
  {
    String     line = reader.readLine();
    while (line != null) {
      // Blank lines and the "Query=" line are skipped; without this check the latter would be
      // stored as a metric named "Query".
      if( line.length() != 0 && ! line.startsWith("Query=")) {
        // Splits at the first '=' only, so "CurrentConnections=12" gives name "CurrentConnections"
        // and value "12".
        int      indexOfEquals = line.indexOf('=');
        if( indexOfEquals != -1) {
          String metricName = line.substring(0, indexOfEquals);
          String metricValue    = line.substring(indexOfEquals + 1);
          try {
            // A value that is not a whole number is dropped silently, and a repeated name keeps
            // its last value.
            perSecCur.put(metricName, new Long(metricValue));
          } catch (NumberFormatException nfe) {}
        }
      }

      line = reader.readLine();
    }
    // Report before the swap so the comparison uses the previous poll; a new map is then created
    // so the saved baseline is not changed by the next parse.
    reportIntervalMetrics(serverName);
    perSecPrev = perSecCur;
    perSecCur = new HashMap();
  }

  protected void reportIntervalMetrics(String serverName) {
     int     validLines = 0;
     int     cookedValue = -1;
     // On the first poll there is no baseline, so nothing is reported and the no-metrics warning
     // is not logged.
     if(perSecPrev == null) {
       return;
     }

     Iterator metrics = perSecCur.keySet().iterator();
     while(metrics.hasNext()){
        try{
           String name = (String)metrics.next();
           String qualifier = getQualifier(name);

           if( qualifier == null || name == null || name.length() == 0) {
              continue;
           }
           // Cumulative counters are reported as the change since the last poll: prev 1000 and cur
           // 1250 for "TotalGetRequests" gives 250 as "GetRequests Per Interval". The prefix test
           // is case-sensitive, while getQualifier ignores case.
           if(name.startsWith("Total")) {
              // If the name was absent in the previous poll, unboxing throws and the catch below
              // skips the metric for this interval.
              long prevValue = ((Long)perSecPrev.get(name)).longValue();
              long curValue  = ((Long)perSecCur.get(name)).longValue();
              cookedValue = (int)(curValue - prevValue);
              name = name.substring(5, name.length())+" Per Interval";
           } else {
              // Other metrics are instantaneous values, reported as read but narrowed to int.
              cookedValue = (int)((Long)perSecCur.get(name)).longValue();
           }
           // A negative result, such as a delta after a counter went down, is not reported.
           if ( qualifier == null || cookedValue < 0 ) {
              continue;
           }
           reportPerformanceMetric(name, qualifier, cookedValue, serverName);
           validLines++;
        } catch (Exception e){
             continue;
        }
     }
     // Logged when a baseline existed but no metric in this response could be reported.
     if ( validLines == 0)
         IntroscopeLogger.getLogger().warn("Unable to detect expected metrics for the server " + serverName + 
         ". Please check whether the base type of this server and performance metrics url are correct or not." );
  }

  /**
   * Maps a metric name, ignoring case, to the group it is reported under, or returns null so the
   * caller skips it. Groups containing '|' such as "Caching|BLOB Cache" give a nested path.
   */
  private String getQualifier(String metricName) {
     if( matches(metricName, new String[]
           {
            "TotalAnonymousUsers",
            "CurrentAnonymousUsers",
            "CurrentNonAnonymousUsers",
            "TotalLogonAttempts",
            "MaximumAnonymousUsers",
            "MaximumNonAnonymousUsers",
            "TotalNonAnonymousUsers"
           }
     ) ) {
        return "User";
     }

     if( matches(metricName, new String[]
           {
              "TotalBytesReceived",
              "TotalBytesSent",
              "TotalBytesTransfered",
              "TotalFilesTransferred",
              "TotalFilesReceived",
              "TotalFilesSent"
           }
     ) ) {
        return "I/O";
     }

     if( matches(metricName, new String[]
           {
               "TotalConnectionAttemptsallinstances",
               "CurrentConnections",
               "MaximumConnections"
           }
     ) ) {
        return "Connections";
     }

     if( matches(metricName, new String[]
           {
              "TotalCopyRequests",
              "CurrentISAPIExtensionRequests",
              "TotalDeleteRequests",
              "TotalCGIRequests",
              "CurrentCGIRequests",
              "TotalGetRequests",
              "TotalHeadRequests",
              "TotalISAPIExtensionRequests",
              "TotalLockRequests",
              "MaximumCGIRequests",
              "MaximumISAPIExtensionRequests",
              "TotalMkcolRequests",
              "TotalMoveRequests",
              "TotalOptionsRequests",
              "TotalOtherRequestMethods",
              "TotalPostRequests",
              "TotalPropfindRequests",
              "TotalProppatchRequests",
              "TotalPutRequests",
              "TotalSearchRequests",
              "TotalTraceRequests",
              "TotalUnlockRequests"
           }
     ) ) {
        return "Requests";
     }

     if( matches(metricName, new String[]
           {
              "TotalLockedErrors",
              "TotalNotFoundErrors"
           }
     ) ) {
        return "Errors";
     }

     if( matches(metricName, new String[]
           {
              "CurrentBlockedAsyncIORequests",
              "MeasuredAsyncIOBandwidthUsage"
           }
     ) ) {
        return "Asynchronous I/O";
     }

     if( matches(metricName, new String[]
           {
              "BLOBCacheFlushes",
              "BLOBCacheHits",
              "BLOBCacheHitsPercent",
              "BLOBCacheMisses",
              "CurrentBLOBsCached"
           }
     ) ) {
       return "Caching|BLOB Cache";
     }

     if( matches(metricName, new String[]
           {
              "CurrentFileCacheMemoryUsage",
              "CurrentFilesCached",
              "FileCacheFlushes",
              "FileCacheHits",
              "FileCacheHitsPercent",
              "FileCacheMisses",
              "MaximumFileCacheMemoryUsage"
           }
     ) ) {
       return "Caching|File Cache";
     }

     if( matches(metricName, new String[]
           {
              "CurrentURIsCached",
              "URICacheFlushes",
              "URICacheHits",
              "URICacheHitsPercent",
              "URICacheMisses"
           }
     ) ) {
       return "Caching|URI Cache";
     }

     return null;
  }

  /**
   * Case-insensitive membership test; a null value matches nothing, since equalsIgnoreCase returns
   * false for null.
   */
  private boolean matches(
     String  value,
     String[] possibilities
  ){
    for ( int i = 0; i < possibilities.length; i++ ) {
      if (possibilities[i].equalsIgnoreCase(value) ) {
        return true;
      }
    }
    return false;
  }
}
