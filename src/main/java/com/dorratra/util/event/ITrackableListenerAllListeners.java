package com.dorratra.util.event;

/**
 * Marks the listener that stands for all the listeners of a tracker: an event targeted at it is
 * broadcast.
 */
public interface ITrackableListenerAllListeners {
}
