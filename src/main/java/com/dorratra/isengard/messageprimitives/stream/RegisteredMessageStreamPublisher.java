/*
 * Publishes a message stream under a "/stream" registry path and holds its constructor until
 * subscriptions are reported finished. The constructor fixes the path, applies access groups and
 * registers the entry. It then blocks in waitForSubscriptions until another thread calls
 * SubscriptionsFinished, which sets a volatile flag and releases a semaphore. close deletes the
 * registry entry before the base close.
 */
package com.dorratra.isengard.messageprimitives.stream;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Semaphore;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.util.HashMap;
import java.util.Map;

public class RegisteredMessageStreamPublisher extends MessageStreamPublisher {
    private final String fServiceName;
    /**
     * Set only by SubscriptionsFinished; volatile so that the waiting constructor sees the change.
     */
    private volatile boolean fSubscriptionsComplete;
    /**
     * Starts with no permits, so acquire blocks until SubscriptionsFinished releases one. A
     * release that comes before the wait stays as a permit and is not lost.
     */
    private Semaphore fWaitForSubscriptions = new Semaphore(0);

    public RegisteredMessageStreamPublisher(PostOffice po, String streamName,
                                            Class interfaceName,
                                            Map properties,
                                            String[] securityGroup)
            throws EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException {

        super(po, interfaceName);
        synchronized (this) {
            // Adds the separator only when it is missing: "prices" and "/prices" both give
            // "/stream/prices".
            if (streamName.charAt(0) == '/') {
                fServiceName = new StringBuffer().append("/stream").append(streamName).toString();
            } else {
                fServiceName = new StringBuffer().append("/stream/").append(streamName).toString();
            }
            fSubscriptionsComplete = false;
        }
        // Access groups are set before registration, and null allows every group.
        if (securityGroup == null) {
            allowAllGroupsToAccess();
        } else {
            this.setGroupAccess(securityGroup);
        }
        registerStream(properties);
        // The constructor does not return until SubscriptionsFinished has been called.
        waitForSubscriptions();
    }

    public RegisteredMessageStreamPublisher(PostOffice po, String serviceName,
                                            Class interfaceName, String[] securityGroup)
            throws EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException {
        this(po, serviceName, interfaceName, new HashMap(), securityGroup);
    }

    public void close() {
        unregisterStream();
        super.close();
    }

    private void registerStream(Map properties) throws EntryAlreadyExistsException, ConnectionException {
        IRegistryService client = getPostOffice().getRegistry();
        RegistryEntry entry = new RegistryEntry();
        entry.setAddress(getAddress());
        entry.setProperties(properties);
        client.addEntry(getPostOffice().getSpecifier(), new DirectoryPath(fServiceName), entry);
    }

    private void unregisterStream() {
        try {
            IRegistryService client = getPostOffice().getRegistry();
            client.deleteEntry(new DirectoryPath(fServiceName));
        } catch (InvalidPathException | ConnectionException e) {
            //nothing to do here
        }
    }

    /**
     * Hook for subclasses, called from SubscriptionsFinished under the object's lock before the
     * waiting constructor is released; empty by default.
     */
    protected void subscriptionsFinished() {
    }

    // Blocks until SubscriptionsFinished() has been called.
    private final void waitForSubscriptions() {
        // The loop re-checks the flag after each permit. An interrupt withdraws the registry entry
        // and then fails the constructor with an unchecked error.
        while (!fSubscriptionsComplete) {
            try {
                fWaitForSubscriptions.acquire();
            } catch (InterruptedException e) {
                unregisterStream();
                throw new UnexpectedExceptionError(e);
            }
        }
    }

    /**
     * The flag is set before the release so that the woken loop sees it and exits.
     */
    public synchronized void SubscriptionsFinished() {
        fSubscriptionsComplete = true;
        subscriptionsFinished();
        fWaitForSubscriptions.release();
    }
}
