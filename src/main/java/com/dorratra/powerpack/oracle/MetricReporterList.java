/*
 * Groups the MetricReporter objects for one database with its connection data, kept in insertion
 * order so MetricChecker can walk them by index.
 */
package com.dorratra.powerpack.oracle;

import com.dorratra.powerpack.oracle.util.DBConnectionData;

import java.util.ArrayList;

/**
 * A MetricReporterList keeps all MetricReporter objects for a particular database together
 * as a group.  It also keeps the connection data for that database as well.
 */
public class MetricReporterList {
    private ArrayList metricReporters = new ArrayList();
    /**
     * Replaced by whatever the one- and two-argument constructors are given.
     */
    private DBConnectionData connectionData = new DBConnectionData();
    
    public MetricReporterList(){
        
    }
    
    public MetricReporterList(DBConnectionData dbConnectionData) {
        this();
        connectionData = dbConnectionData;
    }
    
    /**
     * Copies elements in order. An element that is not a MetricReporter stops the copying there:
     * elements before it are kept and the rest are dropped.
     */
    public MetricReporterList(DBConnectionData dbConnectionData, ArrayList list) {
        this(dbConnectionData);
        try {
            for (int i = 0; i < list.size(); i++) {
                add((MetricReporter)list.get(i));
            }
        }
        catch (ClassCastException e) {
            IntroscopeLogger.getLogger().error("Attmpted to add an element that was not a MetricReporter: " + e.getMessage(), e);
        }
    }
    
    public void add(MetricReporter mr) {
        metricReporters.add(mr);
    }
    
    /**
     * MetricReporter defines no equals, so removal matches only the same instance.
     */
    public boolean remove(MetricReporter mr) {
        return metricReporters.remove(mr);
    }
    
    public MetricReporter get(int index) {
        return (MetricReporter)metricReporters.get(index);
    }
    
    public int size() {
        return metricReporters.size();
    }

    public void setDBConnectionData(DBConnectionData cd) {
        connectionData = cd;
    }
    
    public DBConnectionData getDBConnectionData() {
        return connectionData;
    }
    
}
