/*
 * Builds one message from an ordered list of other localizable messages and renders it by
 * localizing each part in turn and joining the results. Every convenience constructor appends its
 * arguments in order through addLocalizableMessagePart, and rendering walks the Vector in that
 * same order. No separator is added, so parts that render to "Error: " and "disk full" give
 * "Error: disk full", and a message with no parts renders as an empty string.
 */
package com.dorratra.util.text;

import com.dorratra.wilyassert.Assertion;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

public class CompoundLocalizableMessage implements ILocalizableMessage, Serializable {

    private static final long serialVersionUID = -485914207873119615L;
    /**
     * Holds the parts in insertion order. As a field of a Serializable class it is written with
     * the object, so every part must itself be serializable for the whole message to be
     * serialized.
     */
    private final Vector      fLocalizeableMessageParts;
    
    public CompoundLocalizableMessage() {
        super();
        fLocalizeableMessageParts = new Vector();
    }
    
    public CompoundLocalizableMessage(ILocalizableMessage localizableMessagePart) {
        this();
        addLocalizableMessagePart( localizableMessagePart );
    }
    
    public CompoundLocalizableMessage(ILocalizableMessage localizableMessagePart1, ILocalizableMessage localizableMessagePart2) {
        this();
        addLocalizableMessagePart( localizableMessagePart1 );
        addLocalizableMessagePart( localizableMessagePart2 );
    }
    
    public CompoundLocalizableMessage(ILocalizableMessage localizableMessagePart1, ILocalizableMessage localizableMessagePart2, ILocalizableMessage localizableMessagePart3) {
        this();
        addLocalizableMessagePart( localizableMessagePart1 );
        addLocalizableMessagePart( localizableMessagePart2 );
        addLocalizableMessagePart( localizableMessagePart3 );
    }
    
    public CompoundLocalizableMessage(ILocalizableMessage localizableMessagePart1, ILocalizableMessage localizableMessagePart2, ILocalizableMessage localizableMessagePart3, ILocalizableMessage localizableMessagePart4) {
        this();
        addLocalizableMessagePart( localizableMessagePart1 );
        addLocalizableMessagePart( localizableMessagePart2 );
        addLocalizableMessagePart( localizableMessagePart3 );
        addLocalizableMessagePart( localizableMessagePart4 );
    }


    /**
     * Each part is guarded with Assertion.wilyAssert before it is appended, because the rendering
     * loop calls every element without a null check.
     */
    public void addLocalizableMessagePart(ILocalizableMessage localizableMessagePart) {
        Assertion.wilyAssert( localizableMessagePart != null );
        fLocalizeableMessageParts.addElement( localizableMessagePart );
    }

    /**
     * Renders in the JVM default locale by delegating to the two-argument form.
     */
    public String ILocalizableMessage_getLocalizedMessage(IStringLocalizer resourceBundle) {
        return ILocalizableMessage_getLocalizedMessage(resourceBundle, Locale.getDefault());
    }

    public String ILocalizableMessage_getLocalizedMessage(IStringLocalizer localizer, Locale locale) {
        StringBuffer localizedMessageBuffer = new StringBuffer();
        ILocalizableMessage localizableMessagePart;
        
        for( Enumeration localizeableMessageParts = fLocalizeableMessageParts.elements(); localizeableMessageParts.hasMoreElements(); )
        {
            localizableMessagePart = (ILocalizableMessage)localizeableMessageParts.nextElement();
            localizedMessageBuffer.append( localizableMessagePart.ILocalizableMessage_getLocalizedMessage(localizer, locale) );
        }
        
        return localizedMessageBuffer.toString();
    }
}
