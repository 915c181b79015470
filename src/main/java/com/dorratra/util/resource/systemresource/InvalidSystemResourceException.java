package com.dorratra.util.resource.systemresource;

import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.ALocalizableException;

/**
 * Thrown for a system resource key that is not well formed or names no class path resource.
 */
public class InvalidSystemResourceException extends ALocalizableException {

    /**
     * Fixed so that serialized instances are matched by this number rather than by a computed
     * class hash.
     */
    static final long serialVersionUID = 1L;

    public InvalidSystemResourceException(ILocalizableMessage userMessage) {
        super(userMessage);
    }
}
