package com.dorratra.isengard.messageprimitives.callback;

import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.MessageEndpoint;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;

import java.io.Serializable;

/**
 * A handler the caller hands to a remote service so the service can call back. Made with a post
 * office, it opens a mailbox there serving the interface on the handler (the callback object
 * itself when the handler is null); what crosses the link is that mailbox's address. The callee
 * calls back through a {@link CallbackConnector}.
 */
public class Callback implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The only state that crosses the link. It is null for a callback made without a post office.
     */
    private Address fAddress;
    /**
     * Transient, so a copy received over a link has no handler or endpoint, only the address.
     */
    private transient Object fHandler;
    private transient MessageEndpoint fEndpoint;

    public Callback() {
    }

    /** A callback that can only be called in this JVM. */
    public Callback(Class callbackInterface, Object handler) {
        fHandler = handler;
    }

    public Callback(PostOffice po, Class callbackInterface, Object handler) {
        // With no handler given, the callback object itself is called, so a subclass can implement
        // the interface.
        fHandler = handler == null ? this : handler;
        try {
            fEndpoint = new MessageEndpoint(po, callbackInterface, fHandler);
        } catch (InvalidIsengardInterface e) {
            // Rethrown unchecked so the constructor does not declare InvalidIsengardInterface.
            throw new IllegalArgumentException(e.getMessage());
        }
        fAddress = fEndpoint.getAddress();
    }

    /** Closes the mailbox; later calls back fail. */
    public void close() {
        // Null for a callback made without a post office or received over a link. close then does
        // nothing.
        if (fEndpoint != null) {
            fEndpoint.close();
        }
    }

    Address getAddress() {
        return fAddress;
    }

    /** The handler, while this is the callback object made in this JVM. */
    Object getHandler() {
        return fHandler;
    }

    public String toString() {
        return getClass().getName() + '[' + fAddress + ']';
    }
}
