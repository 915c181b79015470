/*
 * Signals that a message of a given type reached a state that does not handle it.
 */
package com.dorratra.rave.exceptions;

public class InvalidMessageInStateException extends ACommException {

    private static final long serialVersionUID = 1L;

    public InvalidMessageInStateException() {
        super();
    }

    /**
     * For example, ("Ping", "Idle") gives "Message Ping not handled by state Idle".
     */
    public InvalidMessageInStateException(String messageType, String stateType) {
        super ("Message " + messageType + " not handled by state " + stateType);
    }
}
