/*
 * Reads the key: value lines of an Apache status page and reports them as performance metrics.
 * reportPerformanceMetrics maps each recognised key, directly or through a custom alias with its
 * multiplier and divisor, to a metric. It hands the Scoreboard line to reportScoreboardMetrics,
 * which turns the state characters into percentages. Total Accesses and Total kBytes are running
 * totals, so the instance keeps the previous poll's values in fields and reports only the change
 * between consecutive calls.
 */
package com.dorratra.webservermonitor;

import java.io.BufferedReader;
import java.io.IOException;

public class ApacheMonitor extends AWebServerMonitor
{

    /**
     * Category Display Name
     *
     * @return Category Display Name
     */
    protected String getCategoryDisplayName()
    {
        return (GlobalConstants.apacheFamily);
    }
    /**
     * Sub Category Display Name
     *
     * @return Sub Category Display Name
     */
    protected String getSubCategoryDisplayName()
    {
        // Server types containing a colon drop everything up to the first colon and turn the
        // remaining colons into dots, so "Apache:2:4" gives "2.4"; a type with no colon is used
        // whole.
        if (fServerType.indexOf(':') == -1) {
            return (fServerType);
        } else {
            return (fServerType.substring(fServerType.indexOf(':')+1).replace(':','.'));
        }
    }
    /** Server Type name
     *
     * @return Server Type Name
     */
    protected String getServerTypeName()
    {
    	return (fServerType);
    }
    /**Constructor
     * Default Apache Monitor
     *
     * @param config Web Server Configuration
     */
    public ApacheMonitor( WebServerConfig config )
    {
        super( config );
        fServerType = config.fServerType;
        // A missing or empty metrics URL falls back to the relative path server-status.
        if (config.fMetricsURL != null && config.fMetricsURL.length() != 0)
        	fPerfURL = config.fMetricsURL;
        else
        	fPerfURL = new String("server-status");
    }

    /**
     * Get performance metrics URL for this Web Server
     *
     * @return Performance Metrics URL
     */
    protected String getPerformanceDataURL() {
        // The ?auto query asks Apache's status page for its machine-readable key: value form,
        // which is what reportPerformanceMetrics parses; the default gives server-status?auto.
        return fPerfURL + "?auto";
    }
    /**
     * Running totals from the previous poll; -1 means there is no earlier sample, so the
     * per-interval metrics are skipped on the first call.
     */
    private long fLastTotalAccesses = -1;
    private long fLastTotalKBytes = -1;
    private String fServerType;
    private String fPerfURL;
    /**
     * Perform actual data metrics generation
     *
     * @param reader Buffered Reader Object
     * @param serverName Server Name
     * @param perfURL Performance data URL
     * @throws IOException if reading the performance data fails
     */
    protected void reportPerformanceMetrics( BufferedReader reader, String serverName, String perfURL )
        throws IOException
    {
        String key;
        String value;
        // Counts lines that matched any known key, not only the Scoreboard line; a count of zero
        // at the end triggers the warning.
        int scoreboard_score=0;
        // These stay -1 when the response lacks the counter, so no delta is computed for this poll
        // or the next one.
        long newTotalAccesses = -1;
        long newTotalKBytes = -1;
        String line = reader.readLine();
        while (line != null)
        {
            // Skips blank lines and lines whose first colon is missing or at position 0, since
            // those have no key.
            if ((line.length() < 1) || (line.indexOf(':') < 1)) {
                line = reader.readLine();
                continue;
            }
            int multiplier = 1;
            int divisor = 1;
            key = line.substring(0,line.indexOf(":")).trim();
            // The value starts two characters after the colon, skipping the colon and the space
            // after it, so "Total Accesses: 1234" yields key "Total Accesses" and value "1234".
            value = line.substring(line.indexOf(":")+2).trim();
            // Empty keys or values are ignored; a non-empty value also keeps
            // reportScoreboardMetrics from dividing by a zero length.
            if ((key.length() == 0) || (value.length() == 0)) {
                line = reader.readLine();
                continue;
            }
            // alias starts as null on each line, and every condition below that reaches the
            // custom-map lookup overwrites it. A branch applies a multiplier and divisor only when
            // alias is non-null; otherwise both stay 1.
            CustomMetricAlias alias = null;
            if (key.equals(GlobalConstants.scoreboard)) {
                scoreboard_score++;
                reportScoreboardMetrics(value, serverName);
            } else if (key.equals(GlobalConstants.busyWorkers) || key.equals(GlobalConstants.busyServers) ||
                (LoadCustomMetrics.isMapValid && ((alias = (CustomMetricAlias)LoadCustomMetrics.customMap.get(key.toLowerCase())) != null) &&
                alias.metricName.equalsIgnoreCase(GlobalConstants.busyWorkers))) {
                scoreboard_score++;
                if (alias != null) {
                    multiplier = alias.multiplier;
                    divisor = alias.divisor;
                }
                // Scaling uses int arithmetic, so a value of 7 with multiplier 3 and divisor 2
                // reports 21/2 = 10. A value that is not an integer makes parseInt throw
                // NumberFormatException, which this method does not catch.
                reportPerformanceMetric(GlobalConstants.apacheCBW, Integer.parseInt(value)*multiplier/divisor, serverName);
            } else if (key.equals(GlobalConstants.idleWorkers) || key.equals(GlobalConstants.idleServers) ||
                (LoadCustomMetrics.isMapValid && ((alias = (CustomMetricAlias)LoadCustomMetrics.customMap.get(key.toLowerCase())) != null) &&
                alias.metricName.equalsIgnoreCase(GlobalConstants.idleWorkers))) {
                scoreboard_score++;
                if (alias != null) {
                    multiplier = alias.multiplier;
                    divisor = alias.divisor;
                }
                reportPerformanceMetric(GlobalConstants.apacheCIW, Integer.parseInt(value)*multiplier/divisor, serverName);
            } else if (key.equals(GlobalConstants.cpuLoad) ||
                    (LoadCustomMetrics.isMapValid && ((alias = (CustomMetricAlias)LoadCustomMetrics.customMap.get(key.toLowerCase())) != null) &&
                    alias.metricName.equalsIgnoreCase(GlobalConstants.cpuLoad))) {
                scoreboard_score++;
                if (alias != null) {
                    multiplier = alias.multiplier;
                    divisor = alias.divisor;
                }
                // CPU load is parsed as a decimal and rounded after scaling, so 0.456 with
                // multiplier 100 and divisor 1 reports 46.
                reportPerformanceMetric(GlobalConstants.apacheCPCL, (int)Math.round(Double.parseDouble(value)*multiplier/divisor), serverName);
            } else if (key.equals(GlobalConstants.totalAccesses) ||
            		(LoadCustomMetrics.isMapValid && ((alias = (CustomMetricAlias)LoadCustomMetrics.customMap.get(key.toLowerCase())) != null) &&
            				alias.metricName.equalsIgnoreCase(GlobalConstants.totalAccesses))) {
                scoreboard_score++;
                if (alias != null) {
                    multiplier = alias.multiplier;
                    divisor = alias.divisor;
                }
                // The running total is only stored here; it becomes a metric after the loop, as
                // the difference from the last poll.
                newTotalAccesses = (long)(Double.parseDouble(value)*multiplier/divisor);
            } else if (key.equals(GlobalConstants.totalKbytes) ||
            		(LoadCustomMetrics.isMapValid && ((alias = (CustomMetricAlias)LoadCustomMetrics.customMap.get(key.toLowerCase())) != null) &&
            				alias.metricName.equalsIgnoreCase(GlobalConstants.totalKbytes))) {
                scoreboard_score++;
                if (alias != null) {
                    multiplier = alias.multiplier;
                    divisor = alias.divisor;
                }
                newTotalKBytes = (long)(Double.parseDouble(value)*multiplier/divisor);
            }
            line = reader.readLine();
        }
        // A delta needs a positive total from both this poll and the previous one. Totals of 5000
        // then 5120 report 120 requests, while a total that went down reports nothing.
        if (newTotalAccesses > 0 && fLastTotalAccesses > 0) {
            long requestsPerInterval = newTotalAccesses - fLastTotalAccesses;
            if (requestsPerInterval > 0) 
                this.reportPerformanceMetric(GlobalConstants.apacheRPI, (int) requestsPerInterval, serverName );
        }
        if (newTotalKBytes > 0 && fLastTotalKBytes > 0) {
            // Kilobytes become bytes here, so totals of 2048 then 2050 report 2048 bytes; the
            // result is cast to int when it is reported.
            long bytesPerInterval = (newTotalKBytes - fLastTotalKBytes)*1024;
            if (bytesPerInterval > 0) 
                this.reportPerformanceMetric(GlobalConstants.apacheBPI, (int) bytesPerInterval, serverName );
        }
        // The new totals are stored even when they are -1, so a poll that lacks a counter also
        // blocks the delta on the following poll.
        fLastTotalAccesses = newTotalAccesses;
        fLastTotalKBytes = newTotalKBytes;
        if (scoreboard_score < 1){
            IntroscopeLogger.getLogger().warn("Unable to detect scoreboard metrics for the server "+ serverName +". Please check whether the base type of this server and performance metrics url are correct or not.");
        }
    }
    /**
     * Perform the scoreboard metric reporting function
     *
     * @param score Scoreboard string
     * @param serverName Server Name
     */
    private void reportScoreboardMetrics(String score, String serverName)
    {
        IntroscopeLogger.getLogger().debug("Apache Scoreboard="+score);
        int waitingForConnection = 0;
        int startingUp = 0;
        int readingRequest = 0;
        int sendingReply = 0;
        int keepAlive = 0;
        int dnsLookup = 0;
        int closingConnection = 0;
        int logging = 0;
        int gracefully = 0;
        int idleCleanup = 0;
        int open = 0;
        // Each character is one worker slot; characters outside the listed states still count
        // toward the total but fall in no bucket, so the percentages can add up to less than 100.
        char[] scoreChar = score.toCharArray();
        String baseMetricName = GlobalConstants.apacheSCBD;
        for (int i=0; i < scoreChar.length; i++)
        {
            switch (scoreChar[i])
            {
                case('_'): waitingForConnection++; break;
                case('S'): startingUp++; break;
                case('R'): readingRequest++; break;
                case('W'): sendingReply++; break;
                case('K'): keepAlive++; break;
                case('D'): dnsLookup++; break;
                case('C'): closingConnection++; break;
                case('L'): logging++; break;
                case('G'): gracefully++; break;
                case('I'): idleCleanup++; break;
                case('.'): open++; break;
            }
        }
        // Integer division truncates, so "_W.." of length 4 reports 25 for waiting, 25 for
        // sending, 50 for open slots and 0 for every other state.
        int count = scoreChar.length;
        reportPerformanceMetric(GlobalConstants.apacheWFC, baseMetricName, (waitingForConnection*100)/count, serverName);
        reportPerformanceMetric(GlobalConstants.apacheSU, baseMetricName, (startingUp*100)/count, serverName);
        reportPerformanceMetric(GlobalConstants.apacheRR, baseMetricName, (readingRequest*100)/count, serverName);
        reportPerformanceMetric(GlobalConstants.apacheSR, baseMetricName, (sendingReply*100)/count, serverName);
        reportPerformanceMetric(GlobalConstants.apacheKA, baseMetricName, (keepAlive*100)/count, serverName);
        reportPerformanceMetric(GlobalConstants.apacheDL, baseMetricName, (dnsLookup*100)/count, serverName);
        reportPerformanceMetric(GlobalConstants.apacheCC, baseMetricName, (closingConnection*100)/count, serverName);
        reportPerformanceMetric(GlobalConstants.apacheL, baseMetricName, (logging*100)/count, serverName);
        reportPerformanceMetric(GlobalConstants.apacheGF, baseMetricName, (gracefully*100)/count, serverName);
        reportPerformanceMetric(GlobalConstants.apacheICW, baseMetricName, (idleCleanup*100)/count, serverName);
        reportPerformanceMetric(GlobalConstants.apacheOSWCP, baseMetricName, (open*100)/count, serverName);
    }
}
