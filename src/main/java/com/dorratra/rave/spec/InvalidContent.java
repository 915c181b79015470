package com.dorratra.rave.spec;

/**
 * Indicates that invalid data is present in the Content or ContentChange
 */
public class InvalidContent extends Exception {

    /**
     * Checked exception thrown when content or a change is built from mismatched data.
     */
    private static final long serialVersionUID = 1L;

    public InvalidContent(String message) {
        super(message);
    }
}
