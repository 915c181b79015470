/*
 * Subclass of ValueException whose two constructors pass a localizable user message, alone or with
 * an internal message, straight to the superclass.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.ILocalizableMessage;

public class ConstantValueCannotChangeException extends ValueException {

    private static final long serialVersionUID = -5773351905617598577L;

    public ConstantValueCannotChangeException( ILocalizableMessage userMessage ) {
        super( userMessage );
    }

    public ConstantValueCannotChangeException( String internalMessage, ILocalizableMessage userMessage ) {
        super( internalMessage, userMessage );
    }
}
