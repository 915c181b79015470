package com.dorratra.isengard.messageprimitives.callback;

import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * A callback interface; the callee tells it that it will make no more calls.
 */
public interface ICallback {
    /**
     * Fails with ConnectionException when the callback's mailbox cannot be reached.
     */
    void closing() throws ConnectionException;
}
