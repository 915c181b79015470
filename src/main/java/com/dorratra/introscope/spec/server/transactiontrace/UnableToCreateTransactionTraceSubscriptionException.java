package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when a transaction trace subscription cannot be created.<p>
 */
public class UnableToCreateTransactionTraceSubscriptionException extends TransactionTraceException {

    /**
     * Changing this value stops previously serialized instances of this exception from being read
     * back.
     */
    private static final long serialVersionUID = -818951418648182572L;

    /**
     * Constructor that paramaterizes localized message information.
     */
    public UnableToCreateTransactionTraceSubscriptionException( ILocalizableMessage message ) {
        super( message );
    }
    
    /**
     * Constructor that paramaterizes an internal, non-localized message and localized message information.
     *
     * @param internalMessage internal message 
     * @param message the localizable message
     */
    public UnableToCreateTransactionTraceSubscriptionException( String internalMessage, ILocalizableMessage message ) {
        // Both constructors pass straight to TransactionTraceException and add nothing of their
        // own.
        super( internalMessage, message );
    }

}
