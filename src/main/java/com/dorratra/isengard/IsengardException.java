package com.dorratra.isengard;

/**
 * Base class of the checked exceptions of the messaging framework.
 */
public class IsengardException extends Exception {
    /**
     * Kept fixed, so serialized instances stay readable while the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    public IsengardException() {
        super();
    }

    public IsengardException(String message) {
        super(message);
    }

    public IsengardException(Throwable cause) {
        super(cause);
    }

    public IsengardException(String message, Throwable cause) {
        super(message, cause);
    }
}
