package com.dorratra.util.validate;

import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

/**
 * Provides boiler plate message for validation which fails in a required
 * property does not contain any contents (non-null, non-empty string, non-zero
 * etc).
 */
public class ValidationNoContentsException extends IdentifiableObjectValidationException
{
	private static final long serialVersionUID = 8601667048683128618L;
	
    /**
    * Default no-contents user context
    */
    public ValidationNoContentsException ()
    {
        // Passing false for both flags leaves only the condition key, with an empty prefix and an
        // empty identifier.
        super (new SimpleLocalizableMessage("Validation_Msg_Requires_Contents"), false, false);
    }
    
    public ValidationNoContentsException (ILocalizableMessage invalidObjectTitleKey)
    {
        // The caller's message becomes the object identifier, and the superclass prefix keeps its
        // default.
        super ( invalidObjectTitleKey, new SimpleLocalizableMessage ("Validation_Requires_Contents_Condition") );
    }
}
