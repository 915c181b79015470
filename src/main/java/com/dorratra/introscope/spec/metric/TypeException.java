/*
 * Exception extending ESEException whose constructors all end in a superclass constructor; any
 * constructor not given an ILocalizableMessage supplies a SimpleLocalizableMessage keyed
 * "Unknown_Error".
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

public class TypeException extends ESEException {

    private static final long serialVersionUID = -7251143665245111724L;

    public TypeException() {
        this(new SimpleLocalizableMessage("Unknown_Error"));
    }

    /**
     * Chains through the two-argument constructor so the internal message is paired with the
     * default localizable message.
     */
    public TypeException(String internalMessage) {
    	this(internalMessage, new SimpleLocalizableMessage("Unknown_Error"));
    }
    
    public TypeException(ILocalizableMessage message) {
        super(message);       
    }

    public TypeException(String internalMessage, ILocalizableMessage message) {
        super(internalMessage, message);
    }

    /**
     * Passes the cause t along with the default localizable message.
     */
    public TypeException(String internalMessage, Throwable t) {
        super(internalMessage, t, new SimpleLocalizableMessage("Unknown_Error"));
    }
    
}
