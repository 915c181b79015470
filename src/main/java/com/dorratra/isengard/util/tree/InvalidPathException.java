/*
 * Signals a malformed directory path; the constructors forward message and cause to
 * IsengardException unchanged, so handlers of that base type receive it too.
 */
package com.dorratra.isengard.util.tree;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when a directory path is not well formed.
 */
public class InvalidPathException extends IsengardException {
    private static final long serialVersionUID = 1L;

    public InvalidPathException() {
        super();
    }

    public InvalidPathException(String message) {
        super(message);
    }

    public InvalidPathException(Throwable cause) {
        super(cause);
    }

    public InvalidPathException(String message, Throwable cause) {
        super(message, cause);
    }
}
