package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when a message cannot reach its destination or the link to the other hub is lost.
 */
public class ConnectionException extends IsengardException {
    private static final long serialVersionUID = 1L;

    public ConnectionException() {
        super();
    }

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }

    /**
     * MessageProxy throws it for a failed send or a lost hub, with the
     * MessageUndeliverableException as its cause.
     */
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
