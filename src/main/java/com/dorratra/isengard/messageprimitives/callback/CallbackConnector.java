package com.dorratra.isengard.messageprimitives.callback;

import com.dorratra.isengard.messageprimitives.MessageProxy;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * The callee's side of a {@link Callback}: {@link #getInterface()} calls the callback's handler,
 * directly when the callback was made in this JVM, else through its mailbox.
 */
public class CallbackConnector {
    private final Object fInterface;
    private final ICallbackConnectorCloseNotification fCloseNotification;
    private boolean fClosed;

    public CallbackConnector(PostOffice po, Object callback, Class callbackInterface) throws EndpointNotFoundException {
        this(po, callback, callbackInterface, null);
    }

    /**
     * @throws EndpointNotFoundException if the callback has no mailbox or its post office cannot
     *         be reached from po
     */
    public CallbackConnector(PostOffice po, Object callback, Class callbackInterface,
                             ICallbackConnectorCloseNotification closeNotification) throws EndpointNotFoundException {
        // The cast fails with ClassCastException for any object that is not a Callback, before a
        // field is set.
        Callback cb = (Callback)callback;
        fCloseNotification = closeNotification;
        // A handler is used first, so a callback made in this JVM is called directly and needs no
        // mailbox.
        if (cb.getHandler() != null) {
            fInterface = cb.getHandler();
        } else if (cb.getAddress() != null && po.isConnectedPO(cb.getAddress().getPostOffice())) {
            fInterface = MessageProxy.create(po, callbackInterface, cb.getAddress(), false);
        } else {
            throw new EndpointNotFoundException("Cannot reach " + cb);
        }
    }

    public Object getInterface() {
        return fInterface;
    }

    public synchronized boolean isClosed() {
        return fClosed;
    }

    /** Marks the connector closed and tells the close notification, once. */
    public void close() {
        synchronized (this) {
            if (fClosed) {
                return;
            }
            fClosed = true;
        }
        // The notification runs outside the lock; the flag check above keeps it to one call even
        // when close races.
        if (fCloseNotification != null) {
            fCloseNotification.closing(this);
        }
    }
}
