package com.dorratra.util.adt;

/**
 * This listener is called when an object is removed from an agedmap
 * It is typically used for book keeping activities
 */
public interface IListenerOnAging {
    /**
     * Receives the removed object, its data, the current time and the timeout that caused the
     * removal.
     */
    void onAging(Object obj, Object data, long now, long becauseOfTimeout);
}
