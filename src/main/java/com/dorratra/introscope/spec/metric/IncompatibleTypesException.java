/*
 * TypeException subclass whose constructors take nothing, an internal message, or an internal
 * message with a cause.
 */
package com.dorratra.introscope.spec.metric;

public class IncompatibleTypesException extends TypeException {

    private static final long serialVersionUID = 7938554991845379653L;

    public IncompatibleTypesException() {
        super();
    }

    public IncompatibleTypesException( String internalMessage ) {
        super( internalMessage );
    }

    public IncompatibleTypesException( String internalMessage, Throwable cause ) {
        super( internalMessage, cause );
    }

}
