/*
 * Exception for an invalid regular expression, a kind of BadlyFormedNameException; the public
 * two-string constructor pairs a fixed internal key with a localizable message formatted from the
 * offending input and the error text.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public class InvalidRegexException extends BadlyFormedNameException
{
    protected InvalidRegexException(String internalMessage, ILocalizableMessage userMessage)
    {
        super(internalMessage, userMessage);
    }
    protected InvalidRegexException(String message)
    {
        super(message);
    }
    public InvalidRegexException()
    {
        super();
    }
    public InvalidRegexException(String input, String errorMessage)
    {
        super("Illegal_Regular_Expression_Error_Internal", new FormattedLocalizableMessage("Illegal_Regular_Expression_Error", input, errorMessage));
    }
}
