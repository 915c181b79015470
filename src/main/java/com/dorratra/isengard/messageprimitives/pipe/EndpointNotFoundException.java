/*
 * Extends ConnectionException, so code catching ConnectionException also catches it; the four
 * constructors match the parent's and pass their arguments straight up.
 */
package com.dorratra.isengard.messageprimitives.pipe;

import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * Thrown when the mailbox behind a pipe or callback cannot be reached.
 */
public class EndpointNotFoundException extends ConnectionException {
    private static final long serialVersionUID = 1L;

    public EndpointNotFoundException() {
        super();
    }

    public EndpointNotFoundException(String message) {
        super(message);
    }

    public EndpointNotFoundException(Throwable cause) {
        super(cause);
    }

    public EndpointNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
