/*
 * Signals that a registry path holds no entry; its four constructors pass message and cause
 * straight to IsengardException, so handlers of that type also catch it.
 */
package com.dorratra.isengard.util.tree;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when a registry path holds no entry.
 */
public class EntryNotFoundException extends IsengardException {
    private static final long serialVersionUID = 1L;

    public EntryNotFoundException() {
        super();
    }

    public EntryNotFoundException(String message) {
        super(message);
    }

    public EntryNotFoundException(Throwable cause) {
        super(cause);
    }

    public EntryNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
