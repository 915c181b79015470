package com.dorratra.isengard.api;

/**
 * Told by a client hub when its link to the server hub is up and when it is lost.
 */
public interface IIsengardClient {
    void connectedToIsengardServer();

    void lostConnectionToIsengardServer();
}
