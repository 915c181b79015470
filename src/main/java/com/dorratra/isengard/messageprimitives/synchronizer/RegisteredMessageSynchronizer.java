/*
 * Registers a message synchronizer under a "/stream" registry path when it is constructed and
 * deletes that entry on close. The entry holds only this synchronizer's address, with no
 * properties.
 */
package com.dorratra.isengard.messageprimitives.synchronizer;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;

public class RegisteredMessageSynchronizer extends MessageSynchronizer {
    private final String fServiceName;

    public RegisteredMessageSynchronizer(PostOffice po, Class intefaceName, String name) throws
            EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException {
        super(po, intefaceName);
        // The name is appended with no separator, so a name of "/sync" gives "/stream/sync".
        fServiceName = new StringBuffer().append("/stream").append(name).toString();
        // A registration failure propagates out of the constructor.
        registerService();
    }

    public void close() {
        unregisterService();
        super.close();
    }

    private void registerService() throws EntryAlreadyExistsException, ConnectionException {
        IRegistryService client = getPostOffice().getRegistry();
        RegistryEntry entry = new RegistryEntry();
        entry.setAddress(getAddress());
        client.addEntry(getPostOffice().getSpecifier(), new DirectoryPath(fServiceName), entry);
    }

    private void unregisterService() {
        // Path and connection failures are ignored so that the base close still runs.
        try {
            IRegistryService client = getPostOffice().getRegistry();
            client.deleteEntry(new DirectoryPath(fServiceName));
        } catch (InvalidPathException | ConnectionException e) {
            //nothing to do here
        }
    }
}
