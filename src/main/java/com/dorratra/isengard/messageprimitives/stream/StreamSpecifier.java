/*
 * Value object naming a stream by its publisher's address and its name; serializable, and usable
 * as a hash key because equals and hashCode cover both fields.
 */
package com.dorratra.isengard.messageprimitives.stream;

import com.dorratra.isengard.postoffice.Address;

import java.io.Serializable;

/**
 * A stream: the address of its publisher and its name.
 */
public final class StreamSpecifier implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Address fStreamAddress;
    private final String fStreamName;

    public StreamSpecifier(Address streamAddress, String streamName) {
        fStreamAddress = streamAddress;
        fStreamName = streamName;
    }

    public Address getStreamAddress() {
        return fStreamAddress;
    }

    public String getStreamName() {
        return fStreamName;
    }

    public boolean equals(Object o) {
        if (!(o instanceof StreamSpecifier)) {
            return false;
        }
        StreamSpecifier other = (StreamSpecifier)o;
        // Both fields must match; a null field makes equals and hashCode throw
        // NullPointerException.
        return fStreamAddress.equals(other.fStreamAddress) && fStreamName.equals(other.fStreamName);
    }

    public int hashCode() {
        // Combines the two hashes as addressHash * 31 + nameHash, over the same fields equals
        // compares.
        return fStreamAddress.hashCode() * 31 + fStreamName.hashCode();
    }
}
