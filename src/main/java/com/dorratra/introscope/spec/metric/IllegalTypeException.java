/*
 * TypeException subclass offering only no-argument and internal-message constructors.
 */
package com.dorratra.introscope.spec.metric;

public class IllegalTypeException extends TypeException {

    private static final long serialVersionUID = 1560235251041378215L;

    public IllegalTypeException() {
        super();
    }

    public IllegalTypeException( String internalMessage ) {
        super( internalMessage );
    }
}
