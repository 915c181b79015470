package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when a class handed in as a message interface is not an interface or the handler does not implement it.
 */
public class InvalidIsengardInterface extends IsengardException {
    private static final long serialVersionUID = 1L;

    public InvalidIsengardInterface() {
        super();
    }

    /**
     * MessageEndpoint.setHandler throws it naming the class, and Callback rethrows it as
     * IllegalArgumentException.
     */
    public InvalidIsengardInterface(String message) {
        super(message);
    }

    public InvalidIsengardInterface(Throwable cause) {
        super(cause);
    }

    public InvalidIsengardInterface(String message, Throwable cause) {
        super(message, cause);
    }
}
