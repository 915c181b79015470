package com.dorratra.isengard.container;

import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.container.beans.IsengardBeanDescriptor;

/**
 * Thrown when a bean cannot be created, started or have its services registered.
 */
public class BeanActivationException extends IsengardException {
    private static final long serialVersionUID = 1L;

    public BeanActivationException(String message) {
        super(message);
    }

    public BeanActivationException(IsengardBeanDescriptor descriptor, Throwable cause) {
        // The message includes the descriptor and the cause's toString, so a log that prints only
        // the message still shows the cause.
        super("Could not activate bean " + descriptor + ": " + cause, cause);
    }
}
