/*
 * Subclass of TypeException whose two constructors only forward a localizable user message,
 * optionally with an internal message, to the superclass.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.ILocalizableMessage;

public class ConflictingTypesException extends TypeException {

    private static final long serialVersionUID = -4914314426021813856L;

    public ConflictingTypesException( ILocalizableMessage userMessage ) {
        super( userMessage );
    }

    public ConflictingTypesException( String internalMessage, ILocalizableMessage userMessage ) {
        super( internalMessage, userMessage );
    }
}
