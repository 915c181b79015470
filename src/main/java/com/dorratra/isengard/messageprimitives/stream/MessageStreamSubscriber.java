/*
 * Connects a handler object to a publisher's stream. subscribeTo opens a mailbox for the handler,
 * then asks the publisher, through an IStreamControl proxy, to add that mailbox's address; close
 * reverses both steps. Both methods lock the subscriber, so the endpoint and publisher fields
 * change together.
 */
package com.dorratra.isengard.messageprimitives.stream;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.MessageEndpoint;
import com.dorratra.isengard.messageprimitives.MessageProxy;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.exception.UnexpectedExceptionError;

/**
 * Subscribes a handler to a {@link MessageStreamPublisher}: a mailbox serving the handler's public
 * methods is registered with the publisher.
 */
public class MessageStreamSubscriber {
    private final PostOffice fPostOffice;
    /**
     * Null when not subscribed; close uses it to tell whether there is anything to undo.
     */
    private MessageEndpoint fEndpoint;
    private IStreamControl fPublisher;

    public MessageStreamSubscriber(PostOffice po) {
        fPostOffice = po;
    }

    protected PostOffice getPostOffice() {
        return fPostOffice;
    }

    public synchronized void subscribeTo(Address publisher, IMessageStream handler) throws ConnectionException {
        try {
            fEndpoint = new MessageEndpoint(fPostOffice, null, handler);
        } catch (InvalidIsengardInterface e) {
            // An InvalidIsengardInterface for the handler's endpoint is treated as impossible and
            // becomes an unchecked error.
            throw new UnexpectedExceptionError(e);
        }
        fPublisher = (IStreamControl)MessageProxy.create(fPostOffice, IStreamControl.class, publisher, false);
        try {
            fPublisher.subscribe(fEndpoint.getAddress());
        } catch (ConnectionException e) {
            // A failed subscribe closes the new mailbox before rethrowing, so no endpoint is left
            // open; close also tries an unsubscribe and swallows its ConnectionException.
            close();
            throw e;
        }
    }

    public synchronized void close() {
        // Makes close a no-op before any subscribeTo and after an earlier close.
        if (fEndpoint == null) {
            return;
        }
        try {
            // Unsubscribing before the mailbox closes stops the publisher from sending to an
            // address that no longer answers.
            fPublisher.unsubscribe(fEndpoint.getAddress());
        } catch (ConnectionException e) {
            // the publisher is gone already
        }
        fEndpoint.close();
        fEndpoint = null;
    }
}
