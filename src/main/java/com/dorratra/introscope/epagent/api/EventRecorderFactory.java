package com.dorratra.introscope.epagent.api;

import java.util.HashMap;
import java.util.Map;

public class EventRecorderFactory {
	private static final Map sEventRecorders = new HashMap();
	
	private EventRecorderFactory()
	{
	}
	
	/**
	 * Get the event recorder for the given eventType
	 * @param eventType 
	 * @return An event recorder with the given event type.
	 */
	public static EventRecorder getEventRecorder (String eventType)
	{
		EventRecorder recorder = null;			
		// One recorder per event type, created on first request and reused. The lock means only
		// one recorder is created per type. A null type is accepted as a HashMap key.
		synchronized (sEventRecorders)
		{
			recorder = (EventRecorder) sEventRecorders.get (eventType);
			if (recorder == null)
			{
				recorder = createEventRecorder(eventType);
				sEventRecorders.put (eventType, recorder);
			}
		}
		return recorder;
	}
	
	private static EventRecorder createEventRecorder (String eventType)
	{
		EventRecorderImpl recorder = new EventRecorderImpl (eventType);		
		return recorder;
	}
}
