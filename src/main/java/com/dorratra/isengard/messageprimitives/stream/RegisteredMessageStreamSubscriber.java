/*
 * Resolves a stream name through the post office's registry to a publisher address, then
 * subscribes to it the way the parent class does.
 */
package com.dorratra.isengard.messageprimitives.stream;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;

/**
 * Subscribes to a stream by the name it is registered under, "/stream/&lt;name&gt;".
 */
public class RegisteredMessageStreamSubscriber extends MessageStreamSubscriber {
    public RegisteredMessageStreamSubscriber(PostOffice po) {
        super(po);
    }

    public void subscribeTo(String streamName, IMessageStream handler) throws EntryNotFoundException, ConnectionException {
        // A leading slash is kept without adding another, so "prices" and "/prices" both become
        // "/stream/prices".
        String path = streamName.startsWith("/") ? "/stream" + streamName : "/stream/" + streamName;
        RegistryEntry entry;
        try {
            entry = getPostOffice().getRegistry().getEntry(new DirectoryPath(path));
        } catch (InvalidPathException e) {
            // A malformed path is reported as a missing entry, with the cause attached.
            throw new EntryNotFoundException(path, e);
        }
        if (entry.getAddresses().isEmpty()) {
            // An entry that exists but holds no addresses is treated as not found as well.
            throw new EntryNotFoundException(path);
        }
        // Of several addresses only the first the iterator yields is used.
        subscribeTo((Address)entry.getAddresses().iterator().next(), handler);
    }
}
