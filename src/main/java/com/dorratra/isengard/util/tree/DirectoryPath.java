/*
 * Immutable, serializable wrapper of a registry path string; equality and hash code use only that
 * exact string, so it can key hash maps.
 */
package com.dorratra.isengard.util.tree;

import java.io.Serializable;

/**
 * A path in the registry's directory tree, such as "/service/com.x.IFoo/location".
 */
public final class DirectoryPath implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String fPath;

    public DirectoryPath(String path) {
        fPath = path;
    }

    public String getPathString() {
        return fPath;
    }

    /**
     * No normalization happens: "/a/" and "/a" are different paths.
     */
    public boolean equals(Object o) {
        return o instanceof DirectoryPath && fPath.equals(((DirectoryPath)o).fPath);
    }

    public int hashCode() {
        return fPath.hashCode();
    }

    public String toString() {
        return fPath;
    }
}
