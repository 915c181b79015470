package com.dorratra.isengard.messageprimitives.callback;

/**
 * Told when a {@link CallbackConnector} closes.
 */
public interface ICallbackConnectorCloseNotification {
    /**
     * Called at most once per connector, after it is marked closed and outside its lock.
     */
    void closing(CallbackConnector connector);
}
