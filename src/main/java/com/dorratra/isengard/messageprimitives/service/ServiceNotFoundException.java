package com.dorratra.isengard.messageprimitives.service;

/**
 * Thrown when the registry holds no entry for the requested service.
 */
public class ServiceNotFoundException extends ServiceException {
    /**
     * A ServiceException, so getServiceSafe and other ServiceException handlers also catch it.
     */
    private static final long serialVersionUID = 1L;

    public ServiceNotFoundException() {
        super();
    }

    public ServiceNotFoundException(String message) {
        super(message);
    }

    public ServiceNotFoundException(Throwable cause) {
        super(cause);
    }

    public ServiceNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
