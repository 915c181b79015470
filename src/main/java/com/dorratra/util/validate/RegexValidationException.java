/*
 * Reports a failed regular-expression check as a ValidationException; each constructor only
 * forwards to the superclass, which fills in default messages for any missing parts.
 */
package com.dorratra.util.validate;

import com.dorratra.util.text.ILocalizableMessage;

/**
 * ValidationException describing a regular expression validation error
 */
public class RegexValidationException extends ValidationException
{
public RegexValidationException()
{
	super();
}

public RegexValidationException( ILocalizableMessage regexError)
{
    // The regex error becomes the required condition, shown after the default user prefix.
    super(regexError);
}

public RegexValidationException( ILocalizableMessage userMessagePrefix, ILocalizableMessage regexError )
{
    super(userMessagePrefix, regexError);
}
}
