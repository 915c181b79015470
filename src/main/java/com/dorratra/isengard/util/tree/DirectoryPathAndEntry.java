package com.dorratra.isengard.util.tree;

import java.io.Serializable;

/**
 * A path of the directory tree together with the entry stored there.
 */
public final class DirectoryPathAndEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DirectoryPath fPath;
    /**
     * The entry is untyped; callers cast it to the type they expect.
     */
    private final Object fEntry;

    public DirectoryPathAndEntry(DirectoryPath path, Object entry) {
        fPath = path;
        fEntry = entry;
    }

    public DirectoryPath getPath() {
        return fPath;
    }

    public Object getEntry() {
        return fEntry;
    }
}
