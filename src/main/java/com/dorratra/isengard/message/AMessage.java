package com.dorratra.isengard.message;

import com.dorratra.isengard.postoffice.Address;

import java.io.Serializable;

/**
 * A message routed between mailboxes. It travels between hubs as a Java object stream, so
 * everything it holds must be serializable.
 */
public abstract class AMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Serialized with the message, so the receiving side knows where to reply.
     */
    private final Address fSourceAddress;

    /** Set by the link that received the message; null for messages sent inside the hub. */
    private transient String fRemoteHost;

    protected AMessage(Address sourceAddress) {
        fSourceAddress = sourceAddress;
    }

    /** The mailbox that sent the message and gets replies and undeliverable notices. */
    public Address getSourceAddress() {
        return fSourceAddress;
    }

    /** The host the message came from, "localhost" when it did not cross a link. */
    public String getRemoteHost() {
        return fRemoteHost == null ? "localhost" : fRemoteHost;
    }

    /**
     * The field is transient, so the value never crosses a link and each receiving link must set
     * it again.
     */
    public void setRemoteHost(String remoteHost) {
        fRemoteHost = remoteHost;
    }

    /**
     * Whether the hub hands the message to the mailbox on its own thread instead of the post
     * office's queue. Replies are delivered directly so a caller waiting on a mailman thread is
     * never stuck behind itself.
     */
    public boolean getHubShouldDirectDeliver() {
        // False by default, so most messages wait their turn on the post office's queue.
        return false;
    }

    public String toString(Address destination) {
        // Takes the destination as a parameter because a message does not hold it.
        return new StringBuffer(getClass().getName()).append(" from ").append(fSourceAddress)
                .append(" to ").append(destination).toString();
    }
}
