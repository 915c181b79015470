package com.dorratra.util.event;

/**
 * Work run by an EventPump in event order, given the marker of its place in that order.
 */
public interface IEventMarkedRunnable {

	/**
	 * The marker gives this run's place in the event order.
	 */
	public void IEventMarkedRunnable_run(EventMarker eventMarker);
}
