/*
 * Holds one mapping entry — a metric string, its SQL and a value type name — and turns query
 * results into calls on the matching data recorder. setUpDataRecorder builds the wrapper chosen by
 * the type name and stores it in the shared MetricsDataRecorderMap under the metric string.
 * reportMetric, reportZeroMetric and reportNullMetric find the recorder by looking up the current
 * metric string in that map, not through the rec field. A metric string with placeholders acts as
 * a template: the caller deep-copies it, sets a concrete string on the copy, then sets up and
 * reports through the copy. Eight type names are accepted, compared without regard to case.
 */
package com.dorratra.powerpack.oracle;

import com.dorratra.introscope.agent.api.DataRecorder;
import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.api.IllegalMetricNameException;
import com.dorratra.introscope.agent.api.IllegalValueException;
import com.dorratra.powerpack.oracle.datarecorder.MarkableDataRecorder;
import com.dorratra.powerpack.oracle.datarecorder.OracleIntAverageDataRecorder;
import com.dorratra.powerpack.oracle.datarecorder.OracleIntCounterDataRecorder;
import com.dorratra.powerpack.oracle.datarecorder.OracleIntRateDataRecorder;
import com.dorratra.powerpack.oracle.datarecorder.OracleLongAverageDataRecorder;
import com.dorratra.powerpack.oracle.datarecorder.OracleLongCounterDataRecorder;
import com.dorratra.powerpack.oracle.datarecorder.OraclePerIntervalCounterDataRecorder;
import com.dorratra.powerpack.oracle.datarecorder.OracleStringEventDataRecorder;
import com.dorratra.powerpack.oracle.datarecorder.OracleTimestampDataRecorder;
import com.dorratra.powerpack.oracle.util.MapParsingException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A MetricReporter instance contains all information required to report a specific metric
 *
 */
public class MetricReporter {
    /**
     * Starting value for every string field, so the no-arg constructor never leaves nulls.
     * hasVariablesInMetricString returns false for it.
     */
    private static final String DEFAULT_STRING = "";
    
    // if a value isn't reported for this metric
    private static final String NO_DATA_STRING = "No Data Reported";    
    
    private String metricString;
    private String sqlStmt;
    /**
     * Expected to be one of the eight type names. It chooses the wrapper class in
     * setUpDataRecorder and the matching branch in each report method.
     */
    private String sqlReturnValueType;
    private String handlerClass;
    private String metricColumn;

    /**
     * Set by setUpDataRecorder and read by hasDataRecorder and by reportZeroMetric's error
     * message. Recording itself goes through the map.
     */
    private DataRecorder rec;
    private MetricsDataRecorderMap mapping;
    
    
    public MetricReporter() {
        mapping = MetricsDataRecorderMap.getInstance();
        
    	metricString = DEFAULT_STRING;
        sqlStmt = DEFAULT_STRING;
        sqlReturnValueType = DEFAULT_STRING;
        handlerClass = DEFAULT_STRING;
        metricColumn = DEFAULT_STRING;
    }
    
    public MetricReporter(String metricString, String sqlStmt, String sqlReturnValueType) {
        this();
        this.metricString = metricString;
        this.sqlStmt = sqlStmt;
        this.sqlReturnValueType = sqlReturnValueType;
    }
    
    
    public String getMetricString() {
        return metricString;
    }
    
    public void setMetricString(String metricString) {
        this.metricString = metricString;
    }
    
    /**
     * True only if both '<' and '>' occur past index 0. "host|<TS>:Used" returns true, while
     * "<TS>:Used" returns false because its '<' sits at index 0.
     */
    public boolean hasVariablesInMetricString() {
        int firstStartChar;
        int firstEndChar;
        
        firstStartChar = metricString.indexOf("<");
        firstEndChar = metricString.indexOf(">");
        
        if ((firstStartChar > 0) && (firstEndChar > 0)) {
            return true;
        }
        else {
            return false;
        }
    }
    
    
    public String getSqlStmt() {
        return sqlStmt;
    }
    
    public void setSqlStmt(String sqlStmt) {
        this.sqlStmt = sqlStmt;
    }
    
    public String getSqlReturnValueType() {
        return sqlReturnValueType;
    }
    
    public void setSqlReturnValueType(String sqlReturnValueType) {
        this.sqlReturnValueType = sqlReturnValueType;
    }
    
    public String getHandlerClass() {
        return handlerClass;
    }
    
    public void setHandlerClass(String handlerClass) {
        this.handlerClass = handlerClass;
    }
    
    public String getMetricColumn() {
        return metricColumn;
    }
    
    public void setMetricColumn(String metricColumn) {
        this.metricColumn = metricColumn;
    }
    
        
    public void setDataRecorder(DataRecorder rec) {
        this.rec = rec;
    }
    
    public DataRecorder getDataRecorder() {
        return rec;
    }
    
    /**
     * Returns false without creating anything if the metric string already has a recorder in the
     * map. Throws MapParsingException for an unknown type name or a metric name that the factory
     * rejects.
     */
    public boolean setUpDataRecorder() throws MapParsingException  {
	    boolean success = false;
        
        String type = getSqlReturnValueType();
        String mString = getMetricString();
        if (MetricsDataRecorderMap.getInstance().containsKey(mString)) {
            IntroscopeLogger.getLogger().error("Metric already exists: " + getMetricString());
            return success;
        }
        
        try {
	        // setup access to the metric reporting DataRecorder
	        MarkableDataRecorder metricRec = null;
	        // Matched without regard to case, so "intcounter" selects the IntCounter branch.
	        if (type.equalsIgnoreCase("PerIntervalCounter")) {
	            metricRec = new OraclePerIntervalCounterDataRecorder(DataRecorderFactory.createPerIntervalCounterDataRecorder(mString));
	        }
	        else if (type.equalsIgnoreCase("IntCounter")) {
	            metricRec = new OracleIntCounterDataRecorder(DataRecorderFactory.createIntCounterDataRecorder(mString));
	        }
	        else if (type.equalsIgnoreCase("IntAverage")) {
	            metricRec = new OracleIntAverageDataRecorder(DataRecorderFactory.createIntAverageDataRecorder(mString));
	        }
	        else if (type.equalsIgnoreCase("IntRate")) {
	            metricRec = new OracleIntRateDataRecorder(DataRecorderFactory.createIntRateDataRecorder(mString));
	        }
	        else if (type.equalsIgnoreCase("LongCounter")) {
	            metricRec = new OracleLongCounterDataRecorder(DataRecorderFactory.createLongCounterDataRecorder(mString));
	        }
	        else if (type.equalsIgnoreCase("LongAverage")) {
	            metricRec = new OracleLongAverageDataRecorder(DataRecorderFactory.createLongAverageDataRecorder(mString));
	        }
	        else if (type.equalsIgnoreCase("StringEvent")) {
	            metricRec = new OracleStringEventDataRecorder(DataRecorderFactory.createStringEventDataRecorder(mString));
	        }
	        else if (type.equalsIgnoreCase("Timestamp")) {
	            metricRec = new OracleTimestampDataRecorder(DataRecorderFactory.createTimestampDataRecorder(mString));
	        }
	        else {
	            // Thrown before anything is stored, so the map and rec stay unchanged for an
	            // unknown type.
	            throw new MapParsingException("Invalid data type specified for DataRecorderFactory: " + type);
	        }
	        setDataRecorder(metricRec);
	        success = true;
	        
	        // put the DataRecorer in the permanent mapping for later retrieval
	        mapping.put(getMetricString(), metricRec);
        }
        catch (IllegalMetricNameException ime) {
            // Converted so callers only need to handle MapParsingException for every setup
            // failure.
            throw new MapParsingException(ime.getMessage());
        }
	    
	    return success;
    }
    
    
	/**
	 * Reads only the first column of the current row. Numeric types read it as a double and round
	 * it, so 12.6 becomes 13. The int types then narrow it with an (int) cast. Timestamp reads a
	 * long directly.
	 */
	public boolean reportMetric(ResultSet rset) {
	    boolean success = false;
	    long val = 0;
        
        try {
		    // report the metric using the data recorder
		    if (sqlReturnValueType.equalsIgnoreCase("PerIntervalCounter")) {
		        OraclePerIntervalCounterDataRecorder pintdr = (OraclePerIntervalCounterDataRecorder)mapping.get(metricString);
		        val = Math.round(rset.getDouble(1));
		        pintdr.recordMultipleIncidents((int)val);
		    }
		    else if (sqlReturnValueType.equalsIgnoreCase("IntCounter")) {
		        OracleIntCounterDataRecorder intdr = (OracleIntCounterDataRecorder)mapping.get(metricString);
		        val = Math.round(rset.getDouble(1));
		        intdr.recordCurrentValue((int)val);
		    }
		    else if (sqlReturnValueType.equalsIgnoreCase("IntAverage")) {
		        OracleIntAverageDataRecorder intadr = (OracleIntAverageDataRecorder)mapping.get(metricString);
		        val = Math.round(rset.getDouble(1));
		        intadr.recordDataPoint((int)val);
		    }
		    else if (sqlReturnValueType.equalsIgnoreCase("IntRate")) {
		        OracleIntRateDataRecorder intrdr = (OracleIntRateDataRecorder)mapping.get(metricString);
		        val = Math.round(rset.getDouble(1));
		        intrdr.recordMultipleIncidents((int)val);
		    }
		    else if (sqlReturnValueType.equalsIgnoreCase("LongCounter")) {
		        OracleLongCounterDataRecorder longdr = (OracleLongCounterDataRecorder)mapping.get(metricString);
		        val = Math.round(rset.getDouble(1));
		        longdr.recordCurrentValue(val);
		    }
		    else if (sqlReturnValueType.equalsIgnoreCase("LongAverage")) {
		        OracleLongAverageDataRecorder longadr = (OracleLongAverageDataRecorder)mapping.get(metricString);
		        val = Math.round(rset.getDouble(1));
		        longadr.recordDataPoint(val);
		    }
		    else if (sqlReturnValueType.equalsIgnoreCase("StringEvent")) {
		        OracleStringEventDataRecorder stringdr = (OracleStringEventDataRecorder)mapping.get(metricString);
		        // Used only in the debug line, because the recorded value here is the string
		        // itself.
		        val = -1;
		        stringdr.recordDataPoint(rset.getString(1));
		    }
		    else if (sqlReturnValueType.equalsIgnoreCase("Timestamp")) {
		        OracleTimestampDataRecorder timestampdr = (OracleTimestampDataRecorder)mapping.get(metricString);
		        val = rset.getLong(1);
		        timestampdr.recordTimestamp(val);
		    }
		    
		    // Stays false whenever a recorder rejects the value or the result set throws.
		    success = true;
		    IntroscopeLogger.getLogger().debug("Reporting metric " + metricString + " = " + val);
        }
        catch (IllegalValueException iae) {
            IntroscopeLogger.getLogger().error("Attempted to record an inappropriate metric type for the recorder: " 
                    + rset.toString(), iae);
            success = false;
        }
        catch (SQLException sqe) {
            IntroscopeLogger.getLogger().error("Error with ResultSet: " + sqe.getMessage(), sqe);
            success = false;
        }

        return success;
	}
	
	/**
	 * Requires a recorder to be stored under the current metric string first, which MetricChecker
	 * ensures before calling this.
	 */
	public void reportNullMetric() {
		MarkableDataRecorder durec = (MarkableDataRecorder)MetricsDataRecorderMap.getInstance().get(metricString);
		durec.reinitialize();
	}

    /**
     * Uses the same branch order as reportMetric but records 0, 0L or NO_DATA_STRING, so a metric
     * keeps receiving values when its query returns no rows.
     */
    public void reportZeroMetric() {
        try {
		    // report the zero valued metric using the data recorder
		    if (sqlReturnValueType.equalsIgnoreCase("PerIntervalCounter")) {
		        OraclePerIntervalCounterDataRecorder pintdr = (OraclePerIntervalCounterDataRecorder)mapping.get(metricString);
		        pintdr.recordMultipleIncidents(0);
		    }
		    else if (sqlReturnValueType.equalsIgnoreCase("IntCounter")) {
		        OracleIntCounterDataRecorder intdr = (OracleIntCounterDataRecorder)mapping.get(metricString);
		        intdr.recordCurrentValue(0);
		    }
		    else if (sqlReturnValueType.equalsIgnoreCase("IntAverage")) {
		        OracleIntAverageDataRecorder intadr = (OracleIntAverageDataRecorder)mapping.get(metricString);
		        intadr.recordDataPoint(0);
		    }
		    else if (sqlReturnValueType.equalsIgnoreCase("IntRate")) {
		        OracleIntRateDataRecorder intrdr = (OracleIntRateDataRecorder)mapping.get(metricString);
		        intrdr.recordMultipleIncidents(0);
		    }
		    else if (sqlReturnValueType.equalsIgnoreCase("LongCounter")) {
		        OracleLongCounterDataRecorder longdr = (OracleLongCounterDataRecorder)mapping.get(metricString);
		        longdr.recordCurrentValue(0);
		    }
		    else if (sqlReturnValueType.equalsIgnoreCase("LongAverage")) {
		        OracleLongAverageDataRecorder longadr = (OracleLongAverageDataRecorder)mapping.get(metricString);
		        longadr.recordDataPoint(0);
		    }
		    else if (sqlReturnValueType.equalsIgnoreCase("StringEvent")) {
		        OracleStringEventDataRecorder stringdr = (OracleStringEventDataRecorder)mapping.get(metricString);
		        stringdr.recordDataPoint(NO_DATA_STRING);
		    }
		    else if (sqlReturnValueType.equalsIgnoreCase("Timestamp")) {
		        OracleTimestampDataRecorder timestampdr = (OracleTimestampDataRecorder)mapping.get(metricString);
		        timestampdr.recordTimestamp(0L);
		    }

            IntroscopeLogger.getLogger().debug("Reporting zero value metric " + metricString);
            
        }
        catch (IllegalValueException iae) {
            // Reads the rec field for the name, so this depends on setUpDataRecorder having run on
            // this same instance.
            IntroscopeLogger.getLogger().error("Attempted to record an inappropriate metric type for the recorder: " + rec.getMetricName(), iae);
        }
        
        
    }
    
    /**
     * Copies the five string fields only. The copy has no rec of its own until setUpDataRecorder
     * runs on it, and it reports through the map by whatever metric string is then set.
     */
    public static MetricReporter deepCopy(MetricReporter currentReporter) {
        MetricReporter newMetricReporter = new MetricReporter();
        newMetricReporter.setMetricString(currentReporter.getMetricString());
        newMetricReporter.setMetricColumn(currentReporter.getMetricColumn());
        newMetricReporter.setHandlerClass(currentReporter.getHandlerClass());
        newMetricReporter.setSqlReturnValueType(currentReporter.getSqlReturnValueType());
        newMetricReporter.setSqlStmt(currentReporter.getSqlStmt());
        return newMetricReporter;
    }
    
    /**
     * Reflects only the rec field. A reporter whose recorder was created by another instance still
     * returns false here.
     */
    public boolean hasDataRecorder() {
        boolean b = true;
        if (rec == null) {
            b = false;
        }
        return b;
    }
}
