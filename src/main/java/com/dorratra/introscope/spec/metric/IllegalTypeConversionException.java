/*
 * TypeException subclass with a no-argument constructor and one taking an internal message.
 */
package com.dorratra.introscope.spec.metric;

public class IllegalTypeConversionException extends TypeException {
    
    private static final long serialVersionUID = -1401071577593302227L;

    public IllegalTypeConversionException() {
        super();
    }

    public IllegalTypeConversionException( String internalMessage ) {
        super( internalMessage );
    }

}
