/*
 * Turns an ongoing registry query into stream callbacks for subclasses. activateSubscription must
 * run first: it creates a Notification bound to this owner and registers it for the stream prefix
 * plus the pattern. For each added or removed item, the Notification casts it to a
 * DirectoryPathAndEntry, builds a StreamSpecifier from the entry's first address and the path
 * after the prefix, and calls newStreamAvailable or streamWentAway. Changes are ignored, and query
 * failures are logged as errors on the post office's feedback channel.
 */
package com.dorratra.isengard.service.subscription.stream;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.stream.StreamSpecifier;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPathAndEntry;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Collection;
import java.util.Iterator;

/**
 * Follows the streams whose names match a regular expression: an ongoing registry query on
 * "/stream/&lt;expression&gt;" reports each matching stream as it appears and goes away.
 */
public abstract class AStreamSubscription {
    /**
     * Its 8 characters are cut off each reported path to give the stream name.
     */
    private static final String kStreamContext = "/stream/";

    private final PostOffice fPostOffice;
    private final String fPattern;
    /**
     * Null until activateSubscription runs; close checks for that.
     */
    private Notification fNotification;

    protected AStreamSubscription(PostOffice po, String pattern) {
        fPostOffice = po;
        fPattern = pattern;
    }

    /**
     * The pattern is appended as is, so "cam.*" queries "/stream/cam.*". The notification is
     * stored before registering, so close still reaches it if registration throws.
     */
    public void activateSubscription() throws QuerySyntaxException, ConnectionException {
        fNotification = new Notification(fPostOffice, this);
        fPostOffice.getRegistry().registerOngoingQuery(kStreamContext + fPattern, fNotification);
    }

    /** Stops the notifications. */
    public void close() {
        if (fNotification != null) {
            fNotification.close();
        }
    }

    public IModuleFeedbackChannel getFeedbackChannel() {
        return fPostOffice.getFeedbackChannel();
    }

    protected abstract void newStreamAvailable(StreamSpecifier stream, RegistryEntry properties);

    protected abstract void streamWentAway(StreamSpecifier stream, RegistryEntry properties);

    private static class Notification extends AQueryNotification {
        private static final long serialVersionUID = 1L;

        private final transient AStreamSubscription fOwner;

        Notification(PostOffice po, AStreamSubscription owner) {
            super(po);
            fOwner = owner;
        }

        /**
         * Every element must be a DirectoryPathAndEntry holding a RegistryEntry, or the cast
         * throws ClassCastException; an empty collection triggers no calls.
         */
        public void dataAdded(Collection data) {
            for (Iterator it = data.iterator(); it.hasNext();) {
                DirectoryPathAndEntry item = (DirectoryPathAndEntry)it.next();
                fOwner.newStreamAvailable(getStream(item), (RegistryEntry)item.getEntry());
            }
        }

        public void dataRemoved(Collection data) {
            for (Iterator it = data.iterator(); it.hasNext();) {
                DirectoryPathAndEntry item = (DirectoryPathAndEntry)it.next();
                fOwner.streamWentAway(getStream(item), (RegistryEntry)item.getEntry());
            }
        }

        public void dataChanged(Collection data) {
        }

        public void initialMatchesFinished() {
        }

        public void noticeException(Exception e) {
            fOwner.getFeedbackChannel().error("Stream query failed", e);
        }

        /**
         * Takes the first address the collection's iterator yields, or null when there is none;
         * the path "/stream/cam1" gives the name "cam1".
         */
        private static StreamSpecifier getStream(DirectoryPathAndEntry item) {
            Collection addresses = ((RegistryEntry)item.getEntry()).getAddresses();
            Address address = addresses.isEmpty() ? null : (Address)addresses.iterator().next();
            return new StreamSpecifier(address, item.getPath().getPathString().substring(kStreamContext.length()));
        }
    }
}
