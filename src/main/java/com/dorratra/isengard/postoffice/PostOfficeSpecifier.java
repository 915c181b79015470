/*
 * Immutable key naming a post office by its hub name and its own name; the hub keys its map of
 * post offices by it and compares the hub name from it to pick a link.
 */
package com.dorratra.isengard.postoffice;

import java.io.Serializable;

/**
 * Names a {@link PostOffice}: the name of its hub and its own name within that hub.
 */
public final class PostOfficeSpecifier implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String fHubName;
    private final String fPostOfficeName;

    public PostOfficeSpecifier(String hubName, String postOfficeName) {
        fHubName = hubName;
        fPostOfficeName = postOfficeName;
    }

    public String getHubName() {
        return fHubName;
    }

    /**
     * Both names must be non-null, since equals and hashCode call methods on them.
     */
    public boolean equals(Object o) {
        if (!(o instanceof PostOfficeSpecifier)) {
            return false;
        }
        PostOfficeSpecifier other = (PostOfficeSpecifier)o;
        return fHubName.equals(other.fHubName) && fPostOfficeName.equals(other.fPostOfficeName);
    }

    public int hashCode() {
        return fHubName.hashCode() * 31 + fPostOfficeName.hashCode();
    }

    /** Gives "hub:postoffice". */
    public String toString() {
        return fHubName + ':' + fPostOfficeName;
    }
}
