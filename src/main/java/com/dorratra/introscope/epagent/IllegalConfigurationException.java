/*
 * Configuration error raised with a message, a wrapped cause, or both; EPAConfig and EPAPlugin
 * throw it for bad settings and to rewrap rejected metric names.
 */
package com.dorratra.introscope.epagent;

import com.dorratra.util.exception.AChainingException;

class IllegalConfigurationException extends AChainingException {
    private static final long serialVersionUID = 4272454335327891281L;

    IllegalConfigurationException(String message) {
        super(message);
    }

    IllegalConfigurationException(String message, Throwable child) {
        super(message, child);
    }

    IllegalConfigurationException(Throwable child) {
        super(child);
    }
}
