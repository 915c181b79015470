/*
 * Holds a service's address together with the name and property map it is registered under, and
 * can be written to object streams.
 */
package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.postoffice.Address;

import java.io.Serializable;
import java.util.Map;

/**
 * Where a service is and the name and properties it is registered under.
 */
public class MessageServiceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Address fAddress;
    private final String fServiceName;
    private final Map fProperties;

    public MessageServiceInfo(Address address, String serviceName, Map properties) {
        fAddress = address;
        fServiceName = serviceName;
        // The map is stored as passed; later changes the caller makes to it show here.
        fProperties = properties;
    }

    public Address getAddress() {
        return fAddress;
    }

    public String getServiceName() {
        return fServiceName;
    }

    public String toString() {
        // Renders as "<name> at <address> <properties>"; a null field prints as "null".
        return fServiceName + " at " + fAddress + ' ' + fProperties;
    }
}
