/*
 * Defines how events are posted: a recorder takes a map of fields keyed by the constants here, or
 * a ready TransactionComponentData, and getEventType returns the type it was made for.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.events;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.Map;

public interface EventRecorder {
    public static final String kEventTypeKey = "type";
    public static final String kTimestampKey = "starttime";
    public static final String kDurationKey = "duration";
    public static final String kResourceKey = "resource";
    public static final String kMessageKey = "Message";
    public static final String kDefaultResource = "_UNKNOWN_";

    public String getEventType();
    public void addEventData(Map eventData);
    public void addEvent(TransactionComponentData tcData);
}
