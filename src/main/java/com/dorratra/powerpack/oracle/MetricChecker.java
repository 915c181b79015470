/*
 * Polls every configured database on a background thread and records each query's results as
 * Introscope metrics. The constructor loads the connection data, builds one MetricReporterList per
 * connection from the mapping file, reads the polling interval and starts the thread, so creating
 * the object starts monitoring. Each cycle resets the shared recorders in MetricsDataRecorderMap
 * and runs reportMetrics for every list in order. reportMetrics opens a connection, records
 * availability, runs each reporter's SQL and records every returned row. The cycle then cleans up
 * stray recorders when fewer metrics were reported than the map holds, and sleeps. Recorders are
 * created lazily and live in the shared map, keyed by metric string.
 */
package com.dorratra.powerpack.oracle;

import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.api.IllegalMetricNameException;
import com.dorratra.powerpack.oracle.datarecorder.OracleIntCounterDataRecorder;
import com.dorratra.powerpack.oracle.util.DBConnectionData;
import com.dorratra.powerpack.oracle.util.DBConnectionDataList;
import com.dorratra.powerpack.oracle.util.DBConnector;
import com.dorratra.powerpack.oracle.util.GlobalProperties;
import com.dorratra.powerpack.oracle.util.MapParsingException;
import com.dorratra.powerpack.oracle.util.OrclSqlMetricMappingParser;
import com.dorratra.powerpack.oracle.util.VariableExtractor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class MetricChecker implements Runnable{
    private static final String MAPPING_FILE = "OrclSqlMetricMappings.conf";
    private static final String AVAILABILTY_METRIC_NAME = "Availability";

    private DBConnectionDataList connectionDataList;
    private ArrayList qualifiedMetricReporterLists;
    private Thread myThread;
    /**
     * Milliseconds, since Thread.sleep takes this value and the log divides it by 1000. The
     * constructor replaces this default with queryFrequency, so a value of 60000 gives a 60-second
     * pause between cycles.
     */
    private int sleepTime = 15000;      // default to 15 seconds
    /**
     * Shared singleton keyed by metric string. MetricReporter also writes new recorders into it,
     * and this class adds one availability recorder per database.
     */
    private MetricsDataRecorderMap metricsMap;
    /**
     * Finds placeholders between '<' and '>' in templated metric strings and replaces them with
     * values from a result row.
     */
    private VariableExtractor ex;
    
    public MetricChecker() {
        
        connectionDataList = DBConnector.getConnectionDataList();
        // Holds one MetricReporterList per entry of connectionDataList, in the same order, each
        // built from the same mapping file.
        qualifiedMetricReporterLists = initializeQualifiedMetricReporterLists(MAPPING_FILE, connectionDataList);
        metricsMap = MetricsDataRecorderMap.getInstance();
        ex = new VariableExtractor("<", ">");
        
        // Must be set before the thread starts, because run reads sleepTime on its first pass.
        sleepTime = Integer.parseInt(GlobalProperties.getInstance().getProperty("queryFrequency"));
        
        // The thread starts inside the constructor. Every field above must already be set, because
        // run reads qualifiedMetricReporterLists and metricsMap straight away.
        myThread = new Thread(this);
        myThread.start();
    }

    
    // reportMetrics reports all metrics for a specified a MetricReporterList
    // returns the number of metrics reported
    private int reportMetrics(MetricReporterList metricReporters) {
        
        // Declared outside the try so the finally block can close them whichever path is taken.
        ResultSet rset = null;
        int metricsReported = 0;
        Connection con = null;
        
        try {
		    IntroscopeLogger.getLogger().debug("Getting DB Connection for " + metricReporters.getDBConnectionData().getHostname() 
		            + ":" + metricReporters.getDBConnectionData().getPort() + "/" + metricReporters.getDBConnectionData().getDb());
		    // Opens a fresh connection on each call, and the finally block closes it. A
		    // SQLException here skips all queries and goes to the catch, which records
		    // availability 0 and resets every non-templated metric.
		    con= DBConnector.getInstance().getDBConnection(metricReporters.getDBConnectionData());
	        // An open connection records 1 for this database's availability metric.
	        reportDbAvailability(con, metricReporters.getDBConnectionData());
    	

    	    MetricReporter currentReporter;
            for (int i = 0; i < metricReporters.size(); i++) {
                currentReporter = metricReporters.get(i);
                IntroscopeLogger.getLogger().debug("*Executing statement*: "+ currentReporter.getSqlStmt());
                // Each reporter's SQL runs on the same connection, in list order.
                PreparedStatement pstmt = con.prepareStatement(currentReporter.getSqlStmt());
                rset = pstmt.executeQuery();
                
                // Need a boolean here to make sure the there are rows in the resultset
                // Else if the average data recorders need to report no data.
                boolean foundSomething = false;
                // Pulling out the raw data
                int cnt = 0;
                // Every row produces one recording. For a fixed metric string, all rows go to the
                // same recorder, so with three rows the last value recorded wins for a counter.
                while (rset.next()) {
                	foundSomething = true;
                    cnt++;
                    IntroscopeLogger.getLogger().debug("Received a row (" + cnt + ") for metric " + currentReporter.getMetricString());
                    // The recorder already exists from an earlier row or cycle, so the reporter
                    // can record at once without any setup.
                    if (metricsMap.containsKey(currentReporter.getMetricString())) {
                        currentReporter.reportMetric(rset);
                        metricsReported++;
                    }
                    else {
                        IntroscopeLogger.getLogger().debug("No DataRecorder for " + currentReporter.getMetricString());
                        
                        // see if this is a metric string with variables required
                        if (currentReporter.hasVariablesInMetricString()) {
                            IntroscopeLogger.getLogger().debug("Variables detected in query. Setting up multiple DataRecorders for " + currentReporter.getMetricString());

                        	// first extract the variables
                            ArrayList vars = ex.extractVariables(currentReporter.getMetricString());
                            
                            // A per-row copy keeps the template reporter's placeholder string
                            // unchanged for later rows and cycles. For example, "host|<TS>:Used"
                            // with column TS = USERS in the row becomes "host|USERS:Used".
                            MetricReporter multiReporter = MetricReporter.deepCopy(currentReporter);
                            String tempMetricString = currentReporter.getMetricString();
                            
                        	// second go through the variables and replace them with values
                            for (int j = 0; j < vars.size(); j++) {
                                String varName = (String)vars.get(j);
                                // The placeholder name doubles as the result-set column label. The
                                // column value then passes through extractFileName before it is
                                // substituted.
                                String varValue = rset.getString(varName);
                                varValue = VariableExtractor.extractFileName(varValue);
                                tempMetricString = ex.replaceVariable(tempMetricString, varName, varValue);
                            }
                            multiReporter.setMetricString(tempMetricString);
                            
                            // third check to see if a DataRecorder already exists
                            if (!metricsMap.containsKey(tempMetricString)) {
	                            // fourth if a DataRecorder doesn't exist, create it
	                            try {
	                                IntroscopeLogger.getLogger().debug("Setting up new DataRecorder for metric " + multiReporter.getMetricString());
	                                // The recorder is stored in the map under the substituted
	                                // string. A later row or cycle with the same value takes the
	                                // branch below and reuses that recorder.
	                                multiReporter.setUpDataRecorder();
	                            }
	                            catch (MapParsingException e) {
	                                IntroscopeLogger.getLogger().error(e);
	                            }
	                        }
                            else {
                            	IntroscopeLogger.getLogger().debug("DataRecorder already exists for metric " + multiReporter.getMetricString());
                            }
                            
                            // fifth report the metric using the new reporter object
                            multiReporter.reportMetric(rset);
                            metricsReported++;
                        }
                        else {
	                        IntroscopeLogger.getLogger().debug("Setting up single DataRecorder for " + currentReporter.getMetricString());
	                        // report the single metric
	                        try {
	                            // Only the first row of a fixed metric reaches here. After setup
	                            // the recorder is in the map, so later rows take the path at the
	                            // top.
	                            currentReporter.setUpDataRecorder();
	                            currentReporter.reportMetric(rset);
	                            // Counted only when setup succeeds. A MapParsingException skips
	                            // both the recording and the count.
	                            metricsReported++;
	                        }
	                        catch (MapParsingException e) {
	                            IntroscopeLogger.getLogger().error(e);
	                        }
                        }
                    }
                    IntroscopeLogger.getLogger().debug("");
                }
                // With zero rows a metric without variables still gets a zero or "No Data Reported"
                // value, so the metric keeps appearing instead of going stale.
                if (!foundSomething && !currentReporter.hasVariablesInMetricString()) {
                	IntroscopeLogger.getLogger().debug("Empty results. Reporting no data for metric " + currentReporter.getMetricString());
                	try {
	                    if (!metricsMap.containsKey(currentReporter.getMetricString())) {
                            // Needed when the first cycle for this metric returns no rows, because
                            // no recorder exists yet to receive the zero value.
                            currentReporter.setUpDataRecorder();
                        }
	                    IntroscopeLogger.getLogger().debug("");
                        currentReporter.reportZeroMetric();
					} catch (MapParsingException e) {
						IntroscopeLogger.getLogger().error(e);
					}
                }
            }
            
		} catch (SQLException e1) {
		    
		    // Reached both when the connection fails and when any query fails partway through. In
		    // the second case, reporters earlier in the list that were already recorded this cycle
		    // are also reset below.
		    IntroscopeLogger.getLogger().error("Connection error for host/database: " + metricReporters.getDBConnectionData().getHostname() 
		            + "/" + metricReporters.getDBConnectionData().getDb() + ". Reporting no data values. " +e1.getMessage());
		    
	        // Passing null makes reportDbAvailability record 0.
	        reportDbAvailability(null, metricReporters.getDBConnectionData());
	        
		    // report no data for our metrics
		    MetricReporter currentReporter;
		    for (int i = 0; i < metricReporters.size(); i++) {
                currentReporter = metricReporters.get(i);
                try {
                    IntroscopeLogger.getLogger().debug("Reporting no data for " + currentReporter.getMetricString());
                    // Templated reporters are skipped because their concrete metric names come
                    // only from result rows, and none are available here.
                    if (!currentReporter.hasVariablesInMetricString()) {
	                    if (!metricsMap.containsKey(currentReporter.getMetricString())) {
	                        currentReporter.setUpDataRecorder();
	                    }
	                    
	                    currentReporter.reportNullMetric();
                    }
                }
                catch (MapParsingException me) {
                    IntroscopeLogger.getLogger().error(me);
                }
		    }
        }
        finally {
	        // Close failures are swallowed so they cannot replace the count returned below. The
	        // result set is closed before its connection.
	        try {
	            if (rset != null) {
	                rset.close();
	            }
	        }
	        catch(Exception e) {
	        }
	        try {
	            if (con != null) {
	                con.close();
	            }
	        }
	        catch(Exception e) {
	        }
        }
        
        IntroscopeLogger.getLogger().debug("Reported " + metricsReported + " metrics for " + metricReporters.getDBConnectionData().getHostname());
		// Counts row-level recordings, not distinct metrics, so one query that returns five rows
		// adds 5. run compares the total with the map size.
		return metricsReported;
    }
    

    /**
     * Builds the name host|db:Availability, for example "dbhost|ORCL:Availability". It creates the
     * counter once and stores it in the shared map, then records 1 or 0 on every call.
     */
    private void reportDbAvailability(Connection con, DBConnectionData dbConnectionData) {
        // check to see if we have a Metric yet for DB Availability
        String metricString = dbConnectionData.getHostname() + "|" 
            + dbConnectionData.getDb() + ":" + AVAILABILTY_METRIC_NAME;
        
        if (!metricsMap.containsKey(metricString)){
	        OracleIntCounterDataRecorder rec = null;
	        try
	        {
	            rec = new OracleIntCounterDataRecorder(DataRecorderFactory.createIntCounterDataRecorder(metricString));
	        }
	        catch (IllegalMetricNameException e)
	        {
	            IntroscopeLogger.getLogger().error("Error initializing Availablity DataRecorder. Aborting: "
	                + e.getMessage(), e);
	            // If the factory rejects the name, nothing is stored or recorded, and the next
	            // call tries to create the counter again.
	            return;
	        }
	        metricsMap.put(metricString, rec);
        }
        
        try {
            OracleIntCounterDataRecorder availabilityDR = (OracleIntCounterDataRecorder)metricsMap.get(metricString);
            int val = 1;
            // A null connection (the error path) or a closed one records 0; otherwise the value is
            // 1. If isClosed throws, the error is logged and nothing is recorded this cycle.
            if ((con == null) || (con.isClosed())) {
                val = 0;
            }
            availabilityDR.recordCurrentValue(val);
        }
        catch (SQLException sqle) {
            IntroscopeLogger.getLogger().error("Connection error: " + sqle.getMessage(), sqle);
        }
    }
    
    
    /**
     * Parses the mapping file once per connection, giving each database its own reporters tied to
     * its connection data.
     */
    private ArrayList initializeQualifiedMetricReporterLists(String mappingFile, DBConnectionDataList connectionDataList) {
        ArrayList ret = new ArrayList();
        for (int i = 0; i < connectionDataList.size(); i++) {
            ret.add(OrclSqlMetricMappingParser.setUpQualifiedReporterMetrics(mappingFile, connectionDataList.get(i)));
        }
        return ret;
    }
    
    /**
     * Logs the monitored databases once, then loops with no exit. Each pass reports every list,
     * may clean up, and sleeps for sleepTime.
     */
    public void run() {
	   int reported;
	       
	   IntroscopeLogger.getLogger().info("Starting monitoring for databases: ");
	   for (int i = 0; i < qualifiedMetricReporterLists.size(); i++) {
	       MetricReporterList currentMRList = (MetricReporterList)qualifiedMetricReporterLists.get(i);
	       IntroscopeLogger.getLogger().info(" " + currentMRList.getDBConnectionData().getHostname() + ": " + currentMRList.getDBConnectionData().getDb());
	   }
	   
	   while(true) {
	       reported = 0;
	       // Resets the per-cycle state of every shared recorder before any list is reported. The
	       // cleanup call below then works on the state this cycle left behind.
	       metricsMap.unmarkDataRecorders();
	       
	       
		   for (int i = 0; i < qualifiedMetricReporterLists.size(); i++) {
		       MetricReporterList currentMRList = (MetricReporterList)qualifiedMetricReporterLists.get(i);
		       IntroscopeLogger.getLogger().debug("");
		       IntroscopeLogger.getLogger().debug("Reporting metrics for DB " + currentMRList.getDBConnectionData().getDb() + "... ");
		       reported += reportMetrics(currentMRList);
		       IntroscopeLogger.getLogger().debug("[" + currentMRList.getDBConnectionData().getDb() + " Done]");
		       IntroscopeLogger.getLogger().debug("");
		   }
		   
		   // remove any stray data recorders (left over from multiple DataRecorders for one metrics.
		   if (reported < metricsMap.size()) {
		       // Runs only when the row count is below the map size. For example, 10 recorders and
		       // 8 reported rows triggers it. Availability recorders sit in the map but never add
		       // to the count.
		       metricsMap.cleanUpStrayDataRecorders();
		   }
		   
		   IntroscopeLogger.getLogger().debug("Sleeping for " + sleepTime/1000 + " seconds...");
		   
		   try {
		       // An interrupt only prints the stack trace. The loop then continues, so this thread
		       // never ends.
		       Thread.sleep(sleepTime);
		   } catch (InterruptedException e1) {
		       e1.printStackTrace();
		   }	
		   
		   IntroscopeLogger.getLogger().debug("Waking up...");
           IntroscopeLogger.getLogger().debug("");
	   }
    }
 
   
}
