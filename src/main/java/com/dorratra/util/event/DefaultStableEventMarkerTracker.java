/*
 * Tracks the most recent stable event marker, which is the marker of the last completed master
 * event, and holds latches that threads wait on until stability advances. Completion of a
 * master-marker event updates the marker and releases every pending latch at once. A latch added
 * for a marker at or behind the stable one is released immediately. The public methods synchronize
 * on the tracker, and the latch set is also guarded by its own lock.
 */
package com.dorratra.util.event;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Latch;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DefaultStableEventMarkerTracker implements IStableEventMarkerTracker
{
	private EventMarker fLastStableEventMarker = null;
	/**
	 * Latches waiting for the stable marker to move past their marker; emptied on each release.
	 */
	private final Set fLatches = new HashSet();

	private void clearLatches()
	{
		synchronized (fLatches)
		{
			for (Iterator i=fLatches.iterator(); i.hasNext(); )
			{
				Latch latch = (Latch)i.next();
				latch.release();
			}
			
			fLatches.clear();
		}
	}
	
	private void setLastStableEventMarker(EventMarker marker)
	{
		fLastStableEventMarker = marker;
	}
	
	private EventMarker getLastStableEventMarker()
	{
		return fLastStableEventMarker;
	}
	
	public synchronized void IStableEventMarkerTracker_setInitialEventMarker(EventMarker marker)
	{
		setLastStableEventMarker(marker);
	}
	
	/**
	 * Only master markers advance stability; a completed slave event changes nothing. Each
	 * registered latch is released, whatever marker it was added with.
	 */
	public synchronized void IStableEventMarkerTracker_noticeCompletedEvent(AListenerEvent event)
	{
		final EventMarker marker = event.getEventMarker();
		
		assert marker != null;
		
		if (marker != null && marker.isMasterEventMarker())
		{
			setLastStableEventMarker(marker);
			
			clearLatches();
		}
	}
	
	public synchronized EventMarker IStableEventMarkerTracker_getLastStableEventMarker()
	{
		return getLastStableEventMarker();
	}
	
	/**
	 * An initial marker must be set first, since compareTo reads the index path of the stable
	 * marker it is given.
	 */
	public synchronized void IStableEventMarkerTracker_addStableEventMarkerChangeLatch(EventMarker marker, Latch latch)
	{
		// Reads the stable marker under the object lock, so no completion can slip between this
		// check and the add below.
		if (marker.compareTo(getLastStableEventMarker()) <= 0) {
			latch.release();
		}
		else
		{
			// Last stable event marker is older than the given marker.
			synchronized (fLatches)
			{
				fLatches.add(latch);
			}
		}
	}
}
