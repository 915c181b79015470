/*
 * Hands out one shared EventRecorder per event type, creating it on first request and caching it
 * in a static map, so every caller naming the same type gets the same instance.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.events;

import java.util.HashMap;
import java.util.Map;

public class EventRecorderFactory {

    private EventRecorderFactory() {
    }
    
    public static EventRecorder getEventRecorder(String eventType) {
    EventRecorder recorder = null;

    // Lookup and insert share one lock, so two threads can't each create a recorder for the same
    // type.
    synchronized (sEventRecorders)
    {
        recorder = (EventRecorder)sEventRecorders.get(eventType);
        if (recorder == null)
        {
            recorder = createEventRecorder(eventType);
            sEventRecorders.put(eventType, recorder);
        }
    }
    
    return recorder;
    }

    private static EventRecorder createEventRecorder(String eventType) {
    return new EventRecorderImpl(eventType);
    }

    private static final Map sEventRecorders = new HashMap();
}
