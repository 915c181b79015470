package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Generic transaction trace exception.
 */
public class TransactionTraceException extends ALocalizableException {

    /**
     * Changing this value stops previously serialized instances of this exception from being read
     * back.
     */
    private static final long serialVersionUID = 378631758244587244L;

    /**
     * Constructor that paramaterizes localized message information.
     */
    public TransactionTraceException( ILocalizableMessage message ) {
        // The localizable message supplies the user-facing text; no internal message is set.
        super( message );
    }
    
    /**
     * Constructor that paramaterizes an internal, non-localized message and localized message information.
     *
     * @param internalMessage a String description that is not localized
     * @param message the localizable message
     */
    public TransactionTraceException( String internalMessage, ILocalizableMessage message ) {
        super( internalMessage, message );
    }

}
