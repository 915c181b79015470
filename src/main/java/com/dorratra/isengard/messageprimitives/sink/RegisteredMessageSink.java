/*
 * Registers a message sink in the registry as soon as it is constructed and deletes that entry on
 * close. Each constructor runs the base constructor first, so getAddress and getSinkClass are
 * ready. It then builds the path from "/sink/", the sink interface's class name and an optional
 * extra segment, and calls registerService.
 */
package com.dorratra.isengard.messageprimitives.sink;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;

public class RegisteredMessageSink extends MessageSink {
    private final String fServiceName;

    public RegisteredMessageSink(PostOffice po, Class sinkInterface, String path,
                                 ISinkNotification controlChannel) throws EntryAlreadyExistsException, InvalidPathException,
            InvalidIsengardInterface, ConnectionException {
        super(po, sinkInterface, controlChannel);
        // For example interface com.x.ISink with path "alerts" gives "/sink/com.x.ISink/alerts";
        // the path is appended as given after a slash.
        fServiceName = new StringBuffer().append("/sink").append('/').append(sinkInterface.getName()).append('/')
                .append(path).toString();
        registerService();
    }

    public RegisteredMessageSink(PostOffice po, Class sinkInterface, ISinkNotification controlChannel)
            throws EntryAlreadyExistsException, InvalidPathException, InvalidIsengardInterface, ConnectionException {
        super(po, sinkInterface, controlChannel);
        fServiceName = new StringBuffer().append("/sink").append('/').append(sinkInterface.getName())
                .toString();
        registerService();
    }

    public RegisteredMessageSink(PostOffice po, Class sinkInterface) throws EntryAlreadyExistsException,
            InvalidPathException, InvalidIsengardInterface, ConnectionException {
        super(po, sinkInterface);
        fServiceName = new StringBuffer().append("/sink").append('/').append(sinkInterface.getName())
                .toString();
        registerService();
    }

    /**
     * A failure here propagates out of the constructor. The entry stores this sink's address and,
     * under "Interface", its interface's class name.
     */
    private void registerService() throws EntryAlreadyExistsException, InvalidPathException, ConnectionException {
        RegistryEntry entry = new RegistryEntry();
        IRegistryService client = getPostOffice().getRegistry();
        entry.setAddress(getAddress());
        entry.setProperty("Interface", getSinkClass().getName());
        client.addEntry(getAddress().getPostOffice(), new DirectoryPath(fServiceName), entry);
    }

    public void close() {
        // The registry entry is removed before the base close runs.
        unregisterService();
        super.close();
    }

    private void unregisterService() {
        // Path and connection failures are ignored so that the base close still runs.
        try {
            IRegistryService client = getPostOffice().getRegistry();
            client.deleteEntry(new DirectoryPath(fServiceName));
        } catch (InvalidPathException | ConnectionException e) {
            // ok to ignore
        }

    }

    public String toString() {
        return new StringBuffer().append(fServiceName).append(" (").append(getSinkClass()
                .getName()).append(")").toString();
    }
}
