package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when a message is handed to a post office that the destination does not name.
 */
public class InvalidPostOfficeException extends IsengardException {
    private static final long serialVersionUID = 1L;

    public InvalidPostOfficeException(Address destination, PostOfficeSpecifier postOffice) {
        // The text relies on the toString of Address and PostOfficeSpecifier, e.g.
        // "hub:postoffice" for the latter.
        super("Message for " + destination + " handed to post office " + postOffice);
    }
}
