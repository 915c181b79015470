/*
 * Exception for registry queries that are not valid regular expressions; each of its four
 * constructors passes its message and cause on to IsengardException unchanged.
 */
package com.dorratra.isengard.ongoingquery;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when a registry query is not a valid regular expression.
 */
public class QuerySyntaxException extends IsengardException {
    private static final long serialVersionUID = 1L;

    public QuerySyntaxException() {
        super();
    }

    public QuerySyntaxException(String message) {
        super(message);
    }

    public QuerySyntaxException(Throwable cause) {
        super(cause);
    }

    public QuerySyntaxException(String message, Throwable cause) {
        super(message, cause);
    }
}
