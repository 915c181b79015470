package com.dorratra.isengard.registry;

import com.dorratra.isengard.postoffice.Address;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * What the registry holds at a path: the addresses of the mailboxes serving it (several for a
 * grouped service) and text properties.
 */
public class RegistryEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList fAddresses = new ArrayList();
    private final HashMap fProperties = new HashMap();

    public RegistryEntry() {
    }

    /** Replaces all addresses with the given one. */
    public synchronized void setAddress(Address address) {
        fAddresses.clear();
        fAddresses.add(address);
    }

    public synchronized void addAddress(Address address) {
        // contains uses Address.equals, so an address equal to one already held is not added
        // twice. setAddress does no check and leaves exactly one.
        if (!fAddresses.contains(address)) {
            fAddresses.add(address);
        }
    }

    public synchronized void removeAddress(Address address) {
        fAddresses.remove(address);
    }

    public synchronized Collection getAddresses() {
        // A copy taken under the lock, so callers can iterate while others change the entry.
        return new ArrayList(fAddresses);
    }

    public synchronized void setProperty(String key, String value) {
        fProperties.put(key, value);
    }

    /** Adds the given properties, replacing those of the same keys. */
    public synchronized void setProperties(Map properties) {
        // Keys missing from the given map keep their values.
        fProperties.putAll(properties);
    }

    public synchronized String toString() {
        return "RegistryEntry" + fAddresses + fProperties;
    }
}
