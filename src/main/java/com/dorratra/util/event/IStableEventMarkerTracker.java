package com.dorratra.util.event;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Latch;

/**
 * Tracks the last event marker up to which every event has been delivered.
 */
public interface IStableEventMarkerTracker {

	/**
	 * Gives the marker the tracker starts from before any event is noticed.
	 */
	public void IStableEventMarkerTracker_setInitialEventMarker(EventMarker marker);

	/**
	 * Reports an event whose delivery is done, which may advance the stable marker.
	 */
	public void IStableEventMarkerTracker_noticeCompletedEvent(AListenerEvent event);

	public EventMarker IStableEventMarkerTracker_getLastStableEventMarker();

	/**
	 * Releases the latch once the stable marker reaches the given marker.
	 */
	public void IStableEventMarkerTracker_addStableEventMarkerChangeLatch(EventMarker marker, Latch latch);
}
