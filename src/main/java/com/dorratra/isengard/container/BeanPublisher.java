/*
 * Tracks a bean's named message streams, each pairing a MessageStreamPublisher with a registry
 * path and properties. Registration is deferred: createStream registers only while fActive is set,
 * and activate registers everything collected before it. deactivate closes every stream, deleting
 * registered entries and closing publishers, and empties the map, so streams must be created again
 * after a restart. Each method that reads or changes fStreams or fActive synchronizes on this
 * object, directly or through the three-argument createStream.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.stream.MessageStreamPublisher;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The streams a bean publishes. A stream is entered in the registry as "/stream/&lt;name&gt;" once
 * the bean is active; streams created while it starts are entered on activation.
 */
class BeanPublisher {
    private final PostOffice fPostOffice;
    /** Stream name to Stream, in creation order. */
    private final Map fStreams = new LinkedHashMap();
    private boolean fActive;

    BeanPublisher(PostOffice po) {
        fPostOffice = po;
    }

    /** Enters the streams created so far in the registry; failures are logged. */
    synchronized void activate() {
        // Set before the loop, so any stream created after activate returns is registered at once
        // by createStream.
        fActive = true;
        for (Iterator it = fStreams.values().iterator(); it.hasNext();) {
            Stream stream = (Stream)it.next();
            try {
                // A stream whose registration fails stays in the map unregistered, and its later
                // close skips the registry delete because fRegistered is still false.
                stream.register();
            } catch (ConnectionException | EntryAlreadyExistsException e) {
                fPostOffice.getFeedbackChannel().error("Cannot register stream " + stream.fPath, e);
            }
        }
    }

    synchronized void deactivate() {
        fActive = false;
        for (Iterator it = fStreams.values().iterator(); it.hasNext();) {
            ((Stream)it.next()).close();
        }
        fStreams.clear();
    }

    void createStream(String name, Class streamInterface) throws EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException {
        createStream(name, streamInterface, new HashMap());
    }

    synchronized void createStream(String name, Class streamInterface, Map properties)
            throws EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException {
        // Duplicate names are refused before any publisher is built, leaving the existing stream
        // untouched.
        if (fStreams.containsKey(name)) {
            throw new EntryAlreadyExistsException(name);
        }
        Stream stream = new Stream(name, streamInterface, properties);
        if (fActive) {
            // If register throws, the exception propagates and the stream is never added to the
            // map.
            stream.register();
        }
        fStreams.put(name, stream);
    }

    synchronized void removeStream(String name) {
        Stream stream = (Stream)fStreams.remove(name);
        if (stream != null) {
            // Removing an unknown name does nothing.
            stream.close();
        }
    }

    /** The publisher of the first stream, null if there is none. */
    synchronized Object getPublisher() {
        // LinkedHashMap order makes this the earliest created stream still present.
        return fStreams.isEmpty() ? null : ((Stream)fStreams.values().iterator().next()).fPublisher.getPublisher();
    }

    synchronized Object getPublisher(String name) {
        Stream stream = (Stream)fStreams.get(name);
        return stream == null ? null : stream.fPublisher.getPublisher();
    }

    synchronized int getSubscriptionCount() {
        int count = 0;
        for (Iterator it = fStreams.values().iterator(); it.hasNext();) {
            // Sums over every stream of the bean, registered or not.
            count += ((Stream)it.next()).fPublisher.getSubscriptionCount();
        }
        return count;
    }

    private class Stream {
        final DirectoryPath fPath;
        final Map fProperties;
        final MessageStreamPublisher fPublisher;
        boolean fRegistered;

        Stream(String name, Class streamInterface, Map properties) throws InvalidIsengardInterface {
            // Example: "metrics" and "/metrics" both give /stream/metrics, with no double slash.
            fPath = new DirectoryPath(name.startsWith("/") ? "/stream" + name : "/stream/" + name);
            fProperties = properties;
            fPublisher = new MessageStreamPublisher(fPostOffice, streamInterface);
        }

        void register() throws ConnectionException, EntryAlreadyExistsException {
            RegistryEntry entry = new RegistryEntry();
            entry.setAddress(fPublisher.getAddress());
            entry.setProperties(fProperties);
            fPostOffice.getRegistry().addEntry(fPostOffice.getSpecifier(), fPath, entry);
            // Set only after addEntry succeeds, so close deletes only entries this stream really
            // added.
            fRegistered = true;
        }

        void close() {
            try {
                if (fRegistered) {
                    fPostOffice.getRegistry().deleteEntry(fPath);
                }
            } catch (InvalidPathException | ConnectionException e) {
                // the registry is gone or never had it
            }
            // The publisher is closed even when the registry delete failed or was skipped.
            fPublisher.close();
        }
    }
}
