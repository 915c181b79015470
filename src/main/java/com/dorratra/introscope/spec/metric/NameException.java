/*
 * Name-syntax exception built on ESEException; the no-argument and message-only constructors
 * attach the generic "Unknown_Error" localizable message, while the two-argument constructor lets
 * callers supply both internal text and user message.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * 
 * <p>Thrown when an agent name has a syntax error.</p>
 * 
 */
public class NameException extends ESEException 
{

    public NameException()
    {
        super(new SimpleLocalizableMessage("Unknown_Error"));
    }

    public NameException(String internalMessage)
    {
        super(internalMessage, new SimpleLocalizableMessage("Unknown_Error"));
    }

    public NameException(String internalMessage,ILocalizableMessage userMessage)
    {
        super(internalMessage, userMessage);
    }
    private static final long serialVersionUID = 1373149927102222852L;

}
