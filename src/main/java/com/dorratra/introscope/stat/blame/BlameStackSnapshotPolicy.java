/*
 * A type-safe enumeration: the constructor is private, so the three static instances are the only
 * ones that exist, and policies can be compared by reference. toString returns the display name
 * given at construction.
 */
package com.dorratra.introscope.stat.blame;

/**
 * Type-safe enumeration of the available blame stack snapshot policies.
 *
 *
 */
public final class BlameStackSnapshotPolicy {
    public static final BlameStackSnapshotPolicy kNoBlame = new BlameStackSnapshotPolicy("No Blame");
    public static final BlameStackSnapshotPolicy kOneLevelBlame = new BlameStackSnapshotPolicy("One Level of Blame");
    public static final BlameStackSnapshotPolicy kFullBlame = new BlameStackSnapshotPolicy("Full Blame");

    private BlameStackSnapshotPolicy(String name) {
        fName = name;
    }

    public String toString() {
        return fName;
    }

    private final String fName;
}
