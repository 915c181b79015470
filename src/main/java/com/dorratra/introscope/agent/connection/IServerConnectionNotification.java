package com.dorratra.introscope.agent.connection;

/**
 * Told synchronously, under the connection manager's lock, when the connection to the server comes
 * up and goes down.
 */
public interface IServerConnectionNotification {

    /**
     * Keep this short: it runs while the manager's lock is held.
     */
    void connectionUp();

    void connectionDown();
}
