package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when a mailbox number is already registered in the post office.
 */
public class MailboxInUseException extends IsengardException {
    private static final long serialVersionUID = 1L;

    /**
     * The numbered Mailbox constructor declares this. listen turns it into an error when mailbox 1
     * is taken.
     */
    public MailboxInUseException() {
        super();
    }

    public MailboxInUseException(String message) {
        super(message);
    }

    public MailboxInUseException(Throwable cause) {
        super(cause);
    }

    public MailboxInUseException(String message, Throwable cause) {
        super(message, cause);
    }
}
