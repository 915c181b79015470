package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when a transaction trace cannot be started.<p>
 */
public class UnableToStartTransactionTraceException extends TransactionTraceException {

    /**
     * Changing this value stops previously serialized instances of this exception from being read
     * back.
     */
    private static final long serialVersionUID = 6560134694788054468L;

    /**
     * Constructor that paramaterizes localized message information.
     */
    public UnableToStartTransactionTraceException( ILocalizableMessage message ) {
        super( message );
    }

    /**
     * Constructor that paramaterizes an internal, non-localized message and localized message information.
     *
     * @param internalMessage a String description that is not localized
     * @param message an object implementing the {@link com.dorratra.util.text.ILocalizableMessage ILocalizableMessage}
     *                interface forming the basis of the message.
     */
    public UnableToStartTransactionTraceException( String internalMessage, ILocalizableMessage message ) {
        // The internal message is not localized; the user-facing text comes from the localizable
        // message alone.
        super( internalMessage, message );
    }

}
