package com.dorratra.util.event;

import java.util.EventListener;

/**
 * A listener registered with a ListenerTracker, to which an EventPump delivers events.
 */
public interface ITrackableListener extends EventListener {

	/**
	 * Throws BadEventException for an event the listener cannot take.
	 */
	public void handleEvent(AListenerEvent event) throws BadEventException;

	public String getTrackableListenerName();
}
