/*
 * Tracks message service registrations and keeps each one served on the current post office.
 * addMessageServiceRegistration wraps a registration in a Reference and registers it at once when
 * a post office is set. noticeConnected registers every reference again on the new post office,
 * and noticeDisconnected closes them all but keeps the list. Those three methods and a reference's
 * unregister lock the registry instance, so they never interleave.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.service.RegisteredMessageService;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps message service registrations across connections: while connected to a post office each
 * one is served there and entered in the registry; on disconnection the services are closed, and
 * on the next connection registered again.
 */
public class MessageServiceRegistry {
    private final IModuleFeedbackChannel fFeedback;
    /**
     * Holds every Reference added and not yet unregistered, kept while disconnected so each can be
     * registered again.
     */
    private final List fReferences = new ArrayList();
    private PostOffice fPostOffice;

    /** @param po the post office to serve in at once, or null until {@link #noticeConnected} */
    public MessageServiceRegistry(IModuleFeedbackChannel feedback, PostOffice po) {
        fFeedback = feedback;
        fPostOffice = po;
    }

    public IModuleFeedbackChannel getModuleFeedback() {
        return fFeedback;
    }

    public synchronized IMessageServiceReference addMessageServiceRegistration(MessageServiceRegistration registration)
            throws EntryAlreadyExistsException, ConnectionException, InvalidIsengardInterface, InvalidPathException {
        Reference reference = new Reference(registration);
        if (fPostOffice != null) {
            // A failing register throws before the add below, so a registration that cannot be
            // served now is not kept for later connections.
            reference.register(fPostOffice);
        }
        fReferences.add(reference);
        return reference;
    }

    public synchronized void noticeConnected(PostOffice po) {
        fPostOffice = po;
        for (Iterator it = fReferences.iterator(); it.hasNext();) {
            Reference reference = (Reference)it.next();
            try {
                // Each failure is reported and skipped, so one bad registration does not stop the
                // rest.
                reference.register(po);
            } catch (Exception e) {
                fFeedback.error("Cannot register message service " + reference.fRegistration.getInterfaceClass().getName(), e);
            }
        }
    }

    public synchronized void noticeDisconnected() {
        // The references stay in the list; only their services are closed.
        fPostOffice = null;
        for (Iterator it = fReferences.iterator(); it.hasNext();) {
            ((Reference)it.next()).close();
        }
    }

    private class Reference implements IMessageServiceReference {
        final MessageServiceRegistration fRegistration;
        RegisteredMessageService fService;

        Reference(MessageServiceRegistration registration) {
            fRegistration = registration;
        }

        void register(PostOffice po)
                throws EntryAlreadyExistsException, ConnectionException, InvalidIsengardInterface, InvalidPathException {
            // Closes any service left from an earlier connection first, so a reference holds at
            // most one live service.
            close();
            RegisteredMessageService service = new RegisteredMessageService(po);
            service.registerMessageService(fRegistration);
            // Assigned only after registerMessageService succeeds, so a failure leaves fService
            // null.
            fService = service;
        }

        void close() {
            if (fService != null) {
                fService.close();
                fService = null;
            }
        }

        public void unregister() {
            synchronized (MessageServiceRegistry.this) {
                fReferences.remove(this);
                close();
            }
        }
    }
}
