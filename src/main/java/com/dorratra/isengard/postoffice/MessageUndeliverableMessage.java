package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.message.AMessage;

/**
 * Sent back to the source of a message that could not be delivered. It has no source address
 * itself, so a notice that cannot be delivered is dropped instead of bouncing back.
 */
public class MessageUndeliverableMessage extends AMessage {
    private static final long serialVersionUID = 1L;

    private final AMessage fMessage;
    private final Address fDestination;
    private final String fReason;
    private final Throwable fCause;

    public MessageUndeliverableMessage(AMessage message, Address destination, String reason, Throwable cause) {
        // No source: the hub bounces only messages that have one, so this notice never produces
        // another.
        super(null);
        fMessage = message;
        fDestination = destination;
        fReason = reason;
        fCause = cause;
    }

    /** The message that was not delivered. */
    public AMessage getMessage() {
        return fMessage;
    }

    public Address getDestination() {
        return fDestination;
    }

    public String getReason() {
        return fReason;
    }

    public boolean getHubShouldDirectDeliver() {
        return true;
    }

    public String toString(Address destination) {
        // The cause is shown only when one is given. The hub's receive passes null.
        return super.toString(destination) + ": " + fReason + (fCause == null ? "" : " (" + fCause + ')');
    }
}
