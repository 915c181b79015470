package com.dorratra.isengard.message;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when a message has no route to its destination or cannot be written to the link.
 */
public class MessageUndeliverableException extends IsengardException {
    private static final long serialVersionUID = 1L;

    public MessageUndeliverableException() {
        super();
    }

    public MessageUndeliverableException(String message) {
        super(message);
    }

    public MessageUndeliverableException(Throwable cause) {
        super(cause);
    }

    /**
     * MessageProxy wraps this exception as the cause of a ConnectionException, so proxy callers
     * only ever see ConnectionException.
     */
    public MessageUndeliverableException(String message, Throwable cause) {
        super(message, cause);
    }
}
