/*
 * Signals that a registry path already holds an entry; as an IsengardException subclass it reaches
 * handlers of that type, and each constructor forwards message and cause unchanged.
 */
package com.dorratra.isengard.util.tree;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when a registry path already holds an entry.
 */
public class EntryAlreadyExistsException extends IsengardException {
    private static final long serialVersionUID = 1L;

    public EntryAlreadyExistsException() {
        super();
    }

    public EntryAlreadyExistsException(String message) {
        super(message);
    }

    public EntryAlreadyExistsException(Throwable cause) {
        super(cause);
    }

    public EntryAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }
}
