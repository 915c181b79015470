package com.dorratra.util.text;

import com.dorratra.util.exception.AChainingException;

import java.util.Locale;

/** 
 * Base class for exceptions which have both an internal message (that is, a non-localized
 * message that is never to be seen by a user; it is really only for debugging
 * purposes) and a "user message" which serves as the function of the standard Java
 * "message" field for exceptions: text which can be displayed directly to the
 * user in the UI. The user message is supplied as an object implementing the
 * ILocalizableMessage interface, which brings the benefit of internationalization
 * to localizable exceptions (they will be localized to any desired language).
 */

public abstract class ALocalizableException extends AChainingException
                                          implements ILocalizableException {

    ////////////////////////////////////////////////////////////
    //                    MEMBER VARIABLES                    //
    ////////////////////////////////////////////////////////////
    private ILocalizableMessage fLocalizableMessage;

    ////////////////////////////////////////////////////////////
    //                       CONSTRUCTORS                     //
    ////////////////////////////////////////////////////////////
    private ALocalizableException() {
        // Prevent default constructor.
    }

    /**
     * A null user message makes getMessage fall back to the internal message.
     */
    protected ALocalizableException(ILocalizableMessage userMessage) {
        super();
        fLocalizableMessage = userMessage;
    }

    protected ALocalizableException(Throwable cause,
                                  ILocalizableMessage userMessage) {
        super(cause);
        fLocalizableMessage = userMessage;
    }    

    protected ALocalizableException(String internalMessage,
                                  ILocalizableMessage userMessage) {
        super(internalMessage);
        fLocalizableMessage = userMessage;
    }
    
    protected ALocalizableException(String internalMessage,
                                  Throwable cause,
                                  ILocalizableMessage userMessage) {
        super(internalMessage, cause);
        fLocalizableMessage = userMessage;
    }

    /**
     * The user message is taken from the cause's localized message; a null cause throws here.
     */
    protected ALocalizableException(Throwable t) {
        super(t);
        fLocalizableMessage = new LocalizedMessage(t.getLocalizedMessage());
    }

    ////////////////////////////////////////////////////////////
    //          ILocalizableException ACCESSOR METHOD         //
    ////////////////////////////////////////////////////////////
    
    // Return the localizable message.
    public ILocalizableMessage ILocalizableException_getLocalizableMessage() {
        return fLocalizableMessage;
    }

    ////////////////////////////////////////////////////////////
    //                  ACCESSOR METHODS                      //
    ////////////////////////////////////////////////////////////
    
    // Get the internal message object of the exception.
    // This is the non-localized, for debugging only message.
    public String getInternalMessage() {
        return super.getMessage();
    }

    // Get the message (for user presentation) of the exception.
    // Use the default locale to localize the message.
    public String getMessage() {
        return getMessage(Locale.getDefault());
    }

    // Get the message (for user presentation) of the exception.
    // Use the specified locale to localize the message.
    public String getMessage(Locale locale) {
        // Without a user message the internal message is shown, so the user still sees some text.
        if(fLocalizableMessage == null) {
            return super.getMessage();
        }

        // Attempt to get a localized message.
        String msg;

        msg = fLocalizableMessage.ILocalizableMessage_getLocalizedMessage(getDefaultStringLocalizer(), locale);
        // A null or empty localization also falls back to the internal message, so getMessage only
        // returns an empty string when that internal message is itself empty.
        if (msg != null && msg.length() > 0) {
            return msg;
        } else {
            return super.getMessage();
        }
    }

    /**
     * Subclasses may override this to localize through a different localizer than the shared
     * handle.
     */
    protected IStringLocalizer getDefaultStringLocalizer() {
        return StringLocalizerHandle.getStringLocalizer();
    }
}
