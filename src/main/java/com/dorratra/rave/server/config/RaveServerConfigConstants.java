package com.dorratra.rave.server.config;

import java.io.File;

/**
 * Configuration constants used by the Rave server.
 *
 */
public abstract class RaveServerConfigConstants {

    /**
     * Default value for whether to disable change detection processes.
     * Change detection is disabled by default, turned on by setting introscope.changeDetector.disable=false.
     */
    public static final boolean DEFAULT_DISABLE_CD = true;
    
    /**
     * Default value introscope.changeDetector.storage.purge.maxDataAgeInDays.
     */
    public static final int DEFAULT_MAX_DAYS = 90;

    /**
     * Default value for introscope.changeDetector.storage.purge.offsetHour.
     */
    public static final int DEFAULT_PURGE_HOUR = 4;

    /**
     * Default number of server threads.
     */
    public static final int DEFAULT_NUM_THREADS = 3;

    /**
     * Default value for introscope.changeDetector.storage.perst.setClassLoader.
     */
    public static final boolean DEFAULT_SET_STORAGE_LOADER = false;

    /**
     * Default value for whether change purging should occur.
     */
    public static final boolean DEFAULT_PURGE_ENABLED = true;

    /**
     * Default value for introscope.changeDetector.reports.maxChanges when unspecified.
     */
    public static final int DEFAULT_REPORTS_MAX_CHANGES = 50000;

    /**
     * Rows read ahead per batch from Perst when PARAM_PERST_RESULTSET_BUFSZ is not set.
     */
    public static final int DEFAULT_PERST_RESULTSET_BUFSZ = 1000;

    /**
     * Default for PARAM_PERST_GC_THRESHOLD; kept as a boxed Long so it can be passed where an
     * object value is expected.
     */
    public static final Long DEFAULT_PERST_GC_THRESHOLD = Long.valueOf("5000");

    /**
     * Default value of time to wait for change collectors to become ready, when RAVE starts up.
     */
    public static final int DEFAULT_COLLECTOR_READY_WAIT_TM = 10;

    /**
     * Default value for maximum number of rows returned for JDBC data sources.
     */
    public static final int DEFAULT_JDBC_MAX_NUM_ROWS = 10000;

    /**
     * Default for PARAM_STORAGE_IN_MEMORY: events are written to disk unless this property is set
     * to true.
     */
    public static final boolean DEFAULT_STORAGE_IN_MEMORY = false;

    /**
     * Properties for change detection are prefixed with this string.
     */
    public static final String PARAM_PREFIX = "introscope.changeDetector.";

     /**
     * Property for whether database maintenance runs.
     * Valid values are "true" and "false"
     */
    public static final String PARAM_PURGE_ENABLED = PARAM_PREFIX + "storage.purge.enabled";

    /**
     * Property for hour at which database maintenance should run.
     */
    public static final String PARAM_PURGE_OFFSETHOUR = PARAM_PREFIX + "storage.purge.offsetHour";

    /**
     * Property to control maximum age of data in the database.
     */
    public static final String PARAM_PURGE_MAX_DAYS = PARAM_PREFIX + "storage.purge.maxDataAgeInDays";

    /**
     * Defines whether CD plugin and events should stay in-memory, or offloaded to disk.
     * Valid values are "true" and "false"
     */
    public static final String PARAM_STORAGE_IN_MEMORY = PARAM_PREFIX + "storage.persistency.inMemory";

    /**
     * Filename and path of DB file used by Perst storage engine.
     */
    public static final String PARAM_PERST_DB_FILE = PARAM_PREFIX + "storage.perst.dbfile";
    /**
     * Default filename and path of DB file used by Perst storage engine.
     */
    public static final String PERST_DB_FILE_DEF = "data" + File.separator + "changes.db";

    /**
     * Number of result set rows read ahead at a time from Perst when querying for changes.
     */
    public static final String PARAM_PERST_RESULTSET_BUFSZ = PARAM_PREFIX + "storage.perst.resultsetBufferSz";

    /**
     * Threshold for how often Perst garbage collection runs.
     */
    public static final String PARAM_PERST_GC_THRESHOLD = PARAM_PREFIX + "storage.perst.gcThreshold";

    /**
     * Property for disabling change detection.
     * Valid values are "true" and "false"
     * Note that change detection is disabled by default
     */
    public static final String PARAM_DISABLE_CD = PARAM_PREFIX + "disable";

    /**
     * Property for whether the storage engine should set its class loader.
     */
    public static final String PARAM_PERST_SET_CLASSLOADER = PARAM_PREFIX + "storage.perst.setClassLoader";

    /**
     * Number of threads to use when processing database client requests.
     */
    public static final String PARAM_NUM_THREADS = PARAM_PREFIX + "numServerThreads";

    /**
     * Parameter name for inspection of the maximum changes displayed in a change report
     */
    public static final String PARAM_REPORTS_MAX_CHANGES = PARAM_PREFIX + "reports.maxChanges";

    /**
     * Parameter name for inspecting the change detector's data collector wait time at startup, in seconds.
     */
    public static final String PARAM_COLLECTOR_READY_WAIT_TM = PARAM_PREFIX + "collectorReadyWaitTmInSec";

    /**
     * Parameter name for JDBC data source maximum number of rows returned.
     */
    public static final String PARAM_CHANGE_JDBC_MAX_NUM_ROWS = PARAM_PREFIX + "jdbc.maxNumRows";
}
