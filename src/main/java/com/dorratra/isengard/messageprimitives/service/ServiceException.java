/*
 * Exception for a message service that cannot be provided, base of ServiceNotFoundException; each
 * of its four constructors passes its message and cause on to IsengardException unchanged.
 */
package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when a message service cannot be provided.
 */
public class ServiceException extends IsengardException {
    private static final long serialVersionUID = 1L;

    public ServiceException() {
        super();
    }

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
