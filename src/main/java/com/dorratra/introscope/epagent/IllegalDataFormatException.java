/*
 * Chaining exception whose message-only, message-with-cause and cause-only constructors pass
 * straight to AChainingException, in the same way as IllegalConfigurationException.
 */
package com.dorratra.introscope.epagent;

import com.dorratra.util.exception.AChainingException;

class IllegalDataFormatException extends AChainingException {
    private static final long serialVersionUID = 5282297487773642060L;

    IllegalDataFormatException(String message) {
        super(message);
    }

    IllegalDataFormatException(String message, Throwable child) {
        super(message, child);
    }

    IllegalDataFormatException(Throwable child) {
        super(child);
    }
}
