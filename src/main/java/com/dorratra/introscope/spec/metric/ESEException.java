/*
 * Base exception built on ALocalizableException; each constructor forwards some mix of a
 * localizable user message, an internal message and a cause to the superclass.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * a base class for all ESE Exceptions
 */
public class ESEException extends ALocalizableException {

    private static final long serialVersionUID = 5751401365992237765L;

    public ESEException( ILocalizableMessage userMessage ) {
        super( userMessage );
    }

    public ESEException( Throwable cause, ILocalizableMessage userMessage ) {
        super( cause, userMessage );
    }

    public ESEException( String internalMessage, ILocalizableMessage userMessage ) {
        super( internalMessage, userMessage );
    }

    public ESEException( String internalMessage, Throwable cause, ILocalizableMessage userMessage ) {
        super( internalMessage, cause, userMessage );
    }

    /**
     * Copies another ESEException by making it the cause and reusing its localizable message, so
     * the user-facing text carries over.
     */
    public ESEException( ESEException t ) {
        super( t, t.ILocalizableException_getLocalizableMessage() );
    }
    
    /**
     * Only the cause is passed on; no localizable message is supplied.
     */
    public ESEException(Throwable t){
        super(t);
    }

}
