/*
 * Checked exception holding the name of a property that could not be resolved, also used as its
 * message.
 */
package com.dorratra.util;

public class PropertyNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String propertyName;

    public PropertyNotFoundException(StringBuffer propertyName) {
        super(propertyName.toString());
        // Stored as a String, so later edits to the caller's StringBuffer leave the name
        // unchanged.
        this.propertyName = propertyName.toString();
    }

    public String getPropertyName() {
        return propertyName;
    }

}
