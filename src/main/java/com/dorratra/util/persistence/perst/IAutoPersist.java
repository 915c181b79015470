package com.dorratra.util.persistence.perst;

/**
 * Marks the objects that may be stored as they are, by serialization, without a mapping of their
 * own.
 */
public interface IAutoPersist {
}
