/*
 * Maps event markers, in marker order, to objects, and answers a lookup with the entry for that
 * marker or the nearest earlier one. Each add and get first ages the map: it drops the oldest
 * entries whose event timestamp lies more than the window behind the master clock, but it never
 * drops the last remaining entry. A lookup that sorts before every remaining entry throws
 * InvalidEventMarkerException, treating the marker as expired.
 */
package com.dorratra.util.event;

import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.utilities.properties.Messages;
import com.dorratra.wilyassert.Assertion;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class EventMarkedQueue
{
	private final SortedMap fMarkerMap;
	private final long fAgingWindowSize;

	public EventMarkedQueue(long agingWindowSize)
	{
		fAgingWindowSize = agingWindowSize;
		fMarkerMap = new TreeMap();
	}

	/**
	 * Markers are expected to arrive in increasing order, so the new marker must sort after
	 * the oldest queued marker.
	 */
	public synchronized Object add(EventMarker eventMarker, Object obj)
	{
		doAging();

		if (fMarkerMap.size() > 0) {
			Assertion.wilyAssert(eventMarker.compareTo(fMarkerMap.firstKey()) > 0);
		}
		
		// Returns the object previously stored under an equal marker, or null.
		return fMarkerMap.put(eventMarker, obj);
	}
	
	public synchronized Object get(EventMarker eventMarker) throws InvalidEventMarkerException
	{
		doAging();
		
		Object result = fMarkerMap.get(eventMarker);

		// A stored null value is handled the same way as a missing key.
		if (result == null)
		{
			// headMap excludes the key itself, so its last key is the closest earlier marker; with
			// markers 1, 3 and 5, a get of 4 returns the object stored at 3.
			SortedMap subMap = fMarkerMap.headMap(eventMarker);

			if (subMap.size() > 0) 
			{
				EventMarker prevEventMarker = (EventMarker)subMap.lastKey();
				result = fMarkerMap.get(prevEventMarker);
			}
			else
			{
				// Reached when the marker precedes every kept entry, such as a get of 0 with
				// markers 1, 3 and 5.
				final String kMessageKey
					= "EventMarkerTimedOutExceptionKey";
				final SimpleLocalizableMessage lMessage
					= new SimpleLocalizableMessage(kMessageKey);
				
				// Timed out.
				throw new InvalidEventMarkerException(
					Messages.getString("EventMarkedQueue.UnavailableEventMarkerError_Log"), 
					lMessage);
			}
		}
		
		return result;
	}

	private void doAging()
	{
		// Example: window 1000, clock 5000, oldest timestamps 3500 then 4200; the first is 1500
		// old and is removed, the second is 800 old and stops the loop.
		while (fMarkerMap.size() > 1)
		{
			EventMarker oldestEventMarker = (EventMarker)fMarkerMap.firstKey();
			long age = MasterClock.currentTimeMillis() - oldestEventMarker.getEventTimestamp();
			
			if (age > fAgingWindowSize) 
			{
				fMarkerMap.remove(oldestEventMarker);
			} 
			else
			{
				break;
			}
		}
	}

	/**
	 * Prints one header line, then one line per entry in marker order, reusing the buffer.
	 */
	public void debug_dumpQueue(PrintStream out)
	{
		final StringBuffer sb = new StringBuffer();
		
		sb.append(this.getClass().getName())
			.append(": queueSize = ").append(fMarkerMap.size())
			.append(", aging window = ").append(fAgingWindowSize)
			.append(", current time = ").append(MasterClock.currentTimeMillis());
		
		out.println(sb.toString());
		
		for (Iterator i=fMarkerMap.keySet().iterator(); i.hasNext(); )
		{
			Object marker = i.next();
			
			sb.setLength(0);
			sb.append("EventMarker=").append(marker)
				.append(" Object=").append(fMarkerMap.get(marker));
			
			out.println(sb.toString());
		}
	}
}
