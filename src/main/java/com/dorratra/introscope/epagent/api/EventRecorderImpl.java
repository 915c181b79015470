package com.dorratra.introscope.epagent.api;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.HashMap;
import java.util.Map;

public class EventRecorderImpl implements EventRecorder 
{
	/**
	 * Holds the event type; each event from addEventData copies it and adds its custom entries.
	 */
	protected Map fEventData = new HashMap();
	
	public EventRecorderImpl (String eventType)
	{
		fEventData.put (EventRecorder.kEventTypeKey, eventType);
	}
	
	public String getEventType ()
	{
		return (String) fEventData.get (EventRecorder.kEventTypeKey);
	}
	
	public void addEventData(Map data)
	{
		// Resource and duration are removed from the caller's map, which is changed, so they are
		// not copied into the event data.
		String resource = (String)data.remove (EventRecorder.kResourceKey);
		if (resource == null)
		{
			resource = EventRecorder.kDefaultResource;
		}
	
		// The start time is always the time of this call.
		long startTime = System.currentTimeMillis();
		long duration = 0;
		String durationString = (String) data.remove (EventRecorder.kDurationKey);
		if (durationString != null)
		{
			try
			{
				// For example, "250" gives 250, while "2.5" or "abc" gives 0.
				duration = Long.parseLong (durationString);
			}
			catch (NumberFormatException e)
			{
				// Bad duration is converted to 0
			}
		}
		Map eventData = new HashMap(fEventData);
		eventData.putAll(data);
		
		// A "type" entry in the caller's map has already replaced the event type through putAll;
		// it is also stored under "Trace Type".
		String type = (String)data.get(EventRecorder.kEventTypeKey);
		if (type != null)
		{
			eventData.put("Trace Type", type);
		}
		
		TransactionComponentData tcData = new TransactionComponentData (resource, startTime, duration, eventData);
		addEvent(tcData);
	}
	
	public void addEvent(TransactionComponentData tcData)
	{
		try
		{
			AgentShim.getAgent ().IAgent_queueEvent (tcData);
		} 
		catch (AgentNotAvailableException e)
		{
			// If we have an exception, we dont queue the event. No need to do anything else   
		}
	}
}
