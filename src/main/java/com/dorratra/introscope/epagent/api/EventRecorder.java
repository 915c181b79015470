package com.dorratra.introscope.epagent.api;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.Map;

/*
 * EventsRecorder. An events recorder is identified by its event type. 
 * Everytime an event recorder is used to record an event, that event is recorded with multiple parameters such as the event's
 * starttime, duration, resource and additional custom parameters.    
 */

public interface EventRecorder 
{	
	// Keys for values required when adding an event
	public static final String kEventTypeKey = "type";
	/**
	 * EventRecorderImpl takes the start time from the clock at the call. A value under this key is
	 * only copied into the event data with the other custom entries.
	 */
	public static final String kTimestampKey = "starttime"; // The start time of the event
	/**
	 * Parsed with Long.parseLong; a missing or unparsable value becomes 0. The key is removed from
	 * the caller's map.
	 */
	public static final String kDurationKey = "duration";   // Event's duration specified in milli seconds. Add value as a string
	/**
	 * Removed from the caller's map and used as the component's resource; kDefaultResource is used
	 * when it is absent.
	 */
	public static final String kResourceKey = "resource";   // The resource name which should identify the component in 
													    // an transaction trace. For eg, what class/method/page.
	public static final String kDefaultResource = "_UNKNOWN_";
	
	/**
	 * The caller can choose to add event with parameters such as the event's starttime, duration in milliseconds,
	 * the resource name, which by default is _UNKNOWN_ if not provided and other custom event parameters. For eg, in JDBC
	 * we can use this to record database query type and the query string.
	 * @param eventData a map of event data
	 */
	public abstract void addEventData(Map eventData);
	
	/**
	 * Use this method if the event has already been constructed, possibly by a transaction trace recorder
	 * @param tcData The componet to be enqueued to send to the EM
	 */
	public abstract void addEvent(TransactionComponentData tcData);
	
	/**
	 * Return the event type
	 */
	public abstract String getEventType();
}
