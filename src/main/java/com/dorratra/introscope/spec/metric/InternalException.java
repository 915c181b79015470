package com.dorratra.introscope.spec.metric;

import com.dorratra.util.exception.AChainingRuntimeException;

/**
 * InternalException is thrown when unexpected values occur in ESE code. These
 * are not intended to be handled by client code, and is thus a RuntimeException
 */
public class InternalException extends AChainingRuntimeException {

    private static final long serialVersionUID = 5688289039651742300L;

    public InternalException() {
        super();
    }

    public InternalException( String internalMessage ) {
        super( internalMessage );
    }

    public InternalException( Throwable cause ) {
        super( cause );
    }
}
