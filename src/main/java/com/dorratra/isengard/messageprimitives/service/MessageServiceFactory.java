/*
 * Turns a service interface, with an optional location, into a proxy whose calls go to a service
 * mailbox. The name-based overloads look the service name up in the post office's registry and use
 * the first address of the entry found. The other overloads skip the registry and go straight to
 * MessageProxy.create with the flag false, where the stream publisher passes true for its one-way
 * proxies. Lookup failures become ServiceNotFoundException, and getServiceSafe turns any declared
 * failure into an error.
 */
package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.MessageProxy;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.util.Iterator;

/**
 * Makes proxies of service interfaces. A service is looked up in the registry under
 * "/service/&lt;interface name&gt;[/&lt;location&gt;]" (see {@link RegisteredMessageService}); for a
 * grouped entry the first address is used.
 */
public final class MessageServiceFactory {
    /**
     * Private because the class has only static methods and is never instantiated.
     */
    private MessageServiceFactory() {
    }

    public static Object getService(PostOffice po, Class serviceInterface) throws ConnectionException, ServiceException {
        // The cast to String selects the location overload; a bare null would be ambiguous between
        // the String, MessageServiceInfo and Address overloads.
        return getService(po, serviceInterface, (String)null);
    }

    public static Object getService(PostOffice po, Class serviceInterface, String location)
            throws ConnectionException, ServiceException {
        String serviceName = RegisteredMessageService.getServiceName(serviceInterface, location);
        RegistryEntry entry;
        try {
            // Both a missing entry and a malformed service name end as ServiceNotFoundException,
            // with the cause attached.
            entry = po.getRegistry().getEntry(new DirectoryPath(serviceName));
        } catch (EntryNotFoundException | InvalidPathException e) {
            throw new ServiceNotFoundException(serviceName, e);
        }
        Iterator addresses = entry.getAddresses().iterator();
        // An entry that exists but holds no addresses is treated like a missing one.
        if (!addresses.hasNext()) {
            throw new ServiceNotFoundException(serviceName);
        }
        // Only the first address the iterator yields is used; for a grouped entry the others are
        // ignored.
        return getService(po, serviceInterface, (Address)addresses.next());
    }

    public static Object getService(PostOffice po, Class serviceInterface, MessageServiceInfo serviceInfo) {
        return getService(po, serviceInterface, serviceInfo.getAddress());
    }

    public static Object getService(PostOffice po, Class serviceInterface, Address address) {
        // Nothing here checks that a mailbox is at the address; the proxy is built from the
        // address alone.
        return MessageProxy.create(po, serviceInterface, address, false);
    }

    /** Like {@link #getService(PostOffice, Class)}, for services that must be there. */
    public static Object getServiceSafe(PostOffice po, Class serviceInterface) {
        try {
            return getService(po, serviceInterface);
        } catch (ConnectionException | ServiceException e) {
            // Declared failures become the unchecked UnexpectedExceptionError, so callers need no
            // try block, but a missing service surfaces as an error.
            throw new UnexpectedExceptionError(e);
        }
    }
}
