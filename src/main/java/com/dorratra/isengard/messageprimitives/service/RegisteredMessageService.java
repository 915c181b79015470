/*
 * Publishes a message service under a registry path and removes it again on close.
 * registerMessageService applies access groups, the grouped flag and an optional hub-name prefix.
 * It then calls registerService, which builds the path with getServiceName and either adds a new
 * entry or, in grouped mode, adds this address to an existing one. close undoes this through
 * unregisterService and then runs the base close. setGrouped and setProperties only take effect if
 * they are called before registerService, because it reads both fields.
 */
package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.container.MessageServiceRegistration;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.registry.IRegistryService;
import com.dorratra.isengard.registry.RegistryEntry;
import com.dorratra.isengard.util.tree.DirectoryPath;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.EntryNotFoundException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.util.HashMap;
import java.util.Map;

public class RegisteredMessageService extends MessageService {
    private String fServiceName;
    /**
     * When true, several services share one registry entry and each adds its own address;
     * unregisterService deletes the entry once the last address is gone.
     */
    private boolean fGrouped;
    /**
     * Handed to the registry entry at registration and returned by getServiceInfo; the setter
     * replaces the map itself.
     */
    private Map fProperties = new HashMap();

    public RegisteredMessageService(PostOffice po) {
        super(po);
    }

    public void close() {
        // Cleanup errors of any kind are swallowed so that the base close still runs.
        try {
            unregisterService();
        } catch (Exception e) {
            // ok to ignore
        }
        super.close();
    }

    public void setProperties(Map properties) {
        fProperties = properties;
    }

    public void setGrouped(boolean grouped) {
        fGrouped = grouped;
    }

    public MessageServiceInfo getServiceInfo() {
        return new MessageServiceInfo(getAddress(), fServiceName, fProperties);
    }

    public void registerService(Class interfaceClass, IMessageService callHandler)
            throws EntryAlreadyExistsException, ConnectionException, InvalidIsengardInterface {
        try {
            // A null location names the service after its interface alone; an InvalidPathException
            // on that path is treated as unexpected and rethrown unchecked.
            registerService(interfaceClass, null, callHandler);
        } catch (InvalidPathException e) {
            throw new UnexpectedExceptionError(e);
        }
    }

    public void registerMessageService(MessageServiceRegistration registration)
            throws EntryAlreadyExistsException, ConnectionException, InvalidIsengardInterface, InvalidPathException {
        // Null groups mean no restriction, and access rules are set before the entry is published.
        if (registration.getSecurityGroups() == null) {
            allowAllGroupsToAccess();
        } else {
            this.setGroupAccess(registration.getSecurityGroups());
        }
        this.setGrouped(registration.isGrouped());
        String location = registration.getRelativeServiceName();
        // For example hub "hubA" with location "orders" gives "hubA/orders", while a null or empty
        // location gives just "hubA".
        if (registration.isPrependHubNameToRelativeServiceName()) {
            location = getPostOffice().getPostOfficeHub().getHubName() +
                    (location != null && location.length() != 0 ? '/' + location : "");
        }
        // Only a null location takes the interface-only path; any other location goes through
        // getServiceName, which rejects a leading '/'.
        if (location == null) {
            this.registerService(registration.getInterfaceClass(), registration.getHandler());
        } else {
            this.registerService(registration.getInterfaceClass(), location, registration.getHandler());
        }
    }

    public void registerService(Class interfaceClass, String location, IMessageService callHandler)
            throws EntryAlreadyExistsException, InvalidPathException, ConnectionException, InvalidIsengardInterface {
        // initialize runs first because addEntry reads the interface it records through
        // getServiceInterface.
        initialize(interfaceClass, callHandler);
        fServiceName = RegisteredMessageService.getServiceName(interfaceClass, location);
        IRegistryService client = getPostOffice().getRegistry();
        // In grouped mode an existing entry gains this address and takes these properties; if the
        // path is missing or rejected, a fresh entry is created instead.
        if (fGrouped) {
            DirectoryPath path = new DirectoryPath(fServiceName);
            try {
                RegistryEntry entry = client.getEntry(path);
                entry.addAddress(getAddress());
                entry.setProperties(fProperties);
            } catch (EntryNotFoundException | InvalidPathException e) {
                addEntry(client);
            }
        } else {
            addEntry(client);
        }
    }

    private void addEntry(IRegistryService client) throws EntryAlreadyExistsException, ConnectionException {
        RegistryEntry entry = new RegistryEntry();
        entry.setAddress(getAddress());
        entry.setProperties(fProperties);
        // Records the interface's class name under the "Interface" property next to the caller's
        // properties.
        entry.setProperty("Interface", getServiceInterface().getName());
        client.addEntry(getAddress().getPostOffice(), new DirectoryPath(fServiceName), entry);
    }

    private void unregisterService() throws ConnectionException {
        IRegistryService client = getPostOffice().getRegistry();
        if (fGrouped) {
            DirectoryPath path = new DirectoryPath(fServiceName);
            try {
                RegistryEntry entry = client.getEntry(path);
                entry.removeAddress(getAddress());
                // The shared entry is deleted only when no addresses remain, so the other members
                // of the group keep it alive.
                if (entry.getAddresses().size() == 0) {
                    client.deleteEntry(path);
                }
            } catch (InvalidPathException | EntryNotFoundException e) {
                // ok to ignore
            }
        } else {
            try {
                // The name stays null when registerService stopped before setting it, and then
                // there is nothing to delete.
                if (fServiceName != null) {
                    client.deleteEntry(new DirectoryPath(fServiceName));
                }
            } catch (InvalidPathException e) {
                // ok to ignore
            }
        }
    }

    public String toString() {
        return new StringBuffer().append(fServiceName).append(" (").append(getServiceInterface()
                .getName()).append(") Grouped:").append(fGrouped).toString();
    }

    private static String prependDefaultServiceContext(String relativeServiceName) {
        String serviceName = null;
        // Adds the separator only when the name lacks one, so "a" and "/a" both become
        // "/service/a".
        if (relativeServiceName.charAt(0) == '/') {
            serviceName = new StringBuffer().append("/service").append(relativeServiceName).toString();
        } else {
            serviceName = new StringBuffer().append("/service/").append(relativeServiceName).toString();
        }
        return serviceName;
    }

    /**
     * Example: interface com.x.IFoo with location "eu/orders" gives
     * "/service/com.x.IFoo/eu/orders", and a null location gives "/service/com.x.IFoo". Rejecting
     * a leading '/' keeps the location under the interface's own directory.
     */
    public static String getServiceName(Class interfaceClass, String location) {
        String serviceName = null;
        if (location != null) {
            if (location.charAt(0) == '/') {
                throw new IllegalArgumentException("The location should not begin with the '/' character.");
            } else {
                serviceName = RegisteredMessageService.prependDefaultServiceContext(interfaceClass.getName() + '/'
                        + location);
            }
        } else {
            serviceName = RegisteredMessageService.prependDefaultServiceContext(interfaceClass.getName());
        }
        return serviceName;
    }
}
