package com.dorratra.isengard.container;

/**
 * Thrown by a bean's checkDependencies when something it needs is not available.
 */
public class UnresolvedDependenciesException extends BeanActivationException {
    private static final long serialVersionUID = 1L;

    /**
     * Takes only a message, so no cause is attached.
     */
    public UnresolvedDependenciesException(String message) {
        super(message);
    }
}
