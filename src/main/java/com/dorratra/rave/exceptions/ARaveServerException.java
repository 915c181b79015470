package com.dorratra.rave.exceptions;

import com.dorratra.rave.spec.ARaveException;

/**
 * Root class for all Rave service exceptions.
 */
public abstract class ARaveServerException extends ARaveException {

    /**
     * Leaves the message null; subclasses use this for failures with no descriptive text.
     */
    protected ARaveServerException() {
    }

    protected ARaveServerException(String msg) {
        super(msg);
    }
}
