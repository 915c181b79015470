/*
 * Declares a factory that hands out concurrent maps looked up by a string name, in plain, aging,
 * weak-key, weak-identity and capped forms. The string constants are the names callers pass to the
 * getter methods. The start method takes a feedback channel and an interval heartbeat. The
 * interface itself does not say whether the start method must be called before the getters.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.util.Map;

/**
 * Factory for named concurrent maps.
 */
public interface IConcurrentMapFactory
{
    /**
     * The six feedback-channel names differ only by level (debug, info, verbose, error, warn and
     * trace), so each level can be given a separate map.
     */
    public static final String kFeedbackChannelDebugCacheName = "FeedbackChannelDebugCache";
    public static final String kFeedbackChannelInfoCacheName = "FeedbackChannelInfoCache";
    public static final String kFeedbackChannelVerboseCacheName = "FeedbackChannelVerboseCache";
    public static final String kFeedbackChannelErrorCacheName = "FeedbackChannelErrorCache";
    public static final String kFeedbackChannelWarnCacheName = "FeedbackChannelWarnCache";
    public static final String kFeedbackChannelTraceCacheName = "FeedbackChannelTraceCache";
    public static final String kServletContextMapCacheName = "ServletContextMapCache";
    /**
     * Some of these names, such as statementToBlameKey, are lower camel case while others are
     * upper camel case, so a caller has to use the exact spelling given here.
     */
    public static final String kSQLStatementToBlameKeyMapName = "statementToBlameKey";
    public static final String kObjectToBlameKeyMapName = "ObjectToBlameKeyMap";
    public static final String kSQLStatementToSQLMapName = "statementToSql";
    public static final String kSQLRawToNormalizedMapName = "rawToNormalized";
    public static final String kSQLUrlToFormatStringMapName = "urlToFormatString";
    public static final String kSQLConnectionToNameMapName = "connectionToName";
    public static final String kSQLConnectionToURLMapName = "connectionToURL";

    public static final String kSustainabilityMetrics = "sustainabilityMetrics";

    public static final String kAgentMetricPoolMapName = "AgentMetricPool";

    public static final String kManagedSocketInputName = "managedSocketInput";
    public static final String kManagedSocketOutputName = "managedSocketOutput";

    public static final String kStalledThreads = "StalledThreads";
    public static final String kReportedStalledThreads = "ReportedStalledThreads";
    public static final String kReportingStallInvocationData = "ReportingStallInvocationData";
    
    /**
     * Returns a raw Map, so its keys and values are untyped Objects and the caller has to cast
     * them.
     */
    public Map getConcurrentMap(String cacheName);
    public IAgedMap getConcurrentAgingMap(String cacheName);
    public IWeakMap getConcurrentWeakMap(String cacheName);
    /**
     * Returns a map whose key comparison, according to IWeakIdentityMap, uses == rather than
     * equals().
     */
    public IWeakIdentityMap getConcurrentWeakIdentityMap (String cacheName);

    public void startConcurrentMapFactory(IModuleFeedbackChannel feedbackChannel,IntervalHeartbeat heartbeatServer);

    
    
    /**
     * Capped variants take a mapName argument, while the other getters take a cacheName argument.
     */
    public IWeakIdentityMap getConcurrentCappedWeakIdentityMap(String mapName);
    public Map getConcurrentCappedMap(String mapName);
    
   
}
