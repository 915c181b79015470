/*
 * Builds a TransactionComponentData from a map of string fields and queues it on the agent.
 * addEventData takes out resource, start time and duration, merges the remaining fields into a map
 * that lives across calls, and copies that map into the event; addEvent passes the event to the
 * agent.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.events;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.HashMap;
import java.util.Map;

public class EventRecorderImpl implements EventRecorder {

    public EventRecorderImpl(String eventType) {
    super();
    fEventData.put(kEventTypeKey, eventType);
    }
    public String getEventType() {
    return (String)fEventData.get(kEventTypeKey);
    }

    /**
     * Removes resource, starttime and duration from the caller's map, so those keys are gone after
     * the call.
     */
    public void addEventData(Map data) {
    String resource = (String)data.remove(kResourceKey);
    if (resource == null)
    {
    resource = kDefaultResource;
    }
    
    // A missing or non-numeric starttime falls back to the current clock; duration likewise falls
    // back to 0.
    long startTime = System.currentTimeMillis();
    String starttimeString = (String)data.remove(kTimestampKey);
    if (starttimeString != null)
    {
    try
    {
    startTime = Long.parseLong(starttimeString);
    } catch (NumberFormatException e) {}
    }
    
    long duration = 0;
    String durationString = (String)data.remove(kDurationKey);
    if (durationString != null)
    {
    try
    {
    duration = Long.parseLong(durationString);
    } catch (NumberFormatException e) {}
    }
    
    Map eventData;
    synchronized (fEventData)
    {
    // Fields build up across calls: a key set by an earlier call stays until a later call
    // overwrites it.
    fEventData.putAll(data);

    String msg = (String)data.get(kMessageKey);
    if (msg != null)
    {
    fEventData.put("URL", msg);
    }
    String type = (String)data.get(kEventTypeKey);
    if (type != null)
    {

    fEventData.put("Trace Type", type);
    }
    // The copy is taken under the lock, so later calls can't change this event's data.
    eventData = new HashMap(fEventData);
    }

    TransactionComponentData tcData = new TransactionComponentData(resource, startTime, duration, eventData); 
    
    this.addEvent(tcData);
    }

    
    /**
     * If the agent is unavailable, the event is dropped without notice.
     */
    public void addEvent(TransactionComponentData tcData) {
    try
    {
        AgentShim.getAgent().IAgent_queueEvent(tcData);
    }
    catch (AgentNotAvailableException e) {}
    }
    
    protected Map fEventData = new HashMap();
}
