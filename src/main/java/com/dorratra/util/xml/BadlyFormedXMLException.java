package com.dorratra.util.xml;

/**
 * Thrown for XML that does not have the expected form.
 */
public class BadlyFormedXMLException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message is the only detail; no cause is attached.
     */
    public BadlyFormedXMLException(String message) {
        super(message);
    }
}
