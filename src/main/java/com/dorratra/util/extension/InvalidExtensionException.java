package com.dorratra.util.extension;

import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * Thrown when an extension or one of its plug-ins is badly declared or cannot be loaded.
 */
public class InvalidExtensionException extends ALocalizableException {

    private static final long serialVersionUID = 1L;

    public InvalidExtensionException(ILocalizableMessage userMessage) {
        super(userMessage);
    }

    /**
     * internalMessage is plain text; userMessage is the localizable text.
     */
    public InvalidExtensionException(String internalMessage, ILocalizableMessage userMessage) {
        super(internalMessage, userMessage);
    }

    /**
     * Keeps the underlying failure, such as a class that cannot be loaded, as the cause.
     */
    public InvalidExtensionException(String internalMessage, Throwable cause, ILocalizableMessage userMessage) {
        super(internalMessage, cause, userMessage);
    }
}
