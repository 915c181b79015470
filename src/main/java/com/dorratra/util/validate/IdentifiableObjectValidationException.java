package com.dorratra.util.validate;

import com.dorratra.util.text.CompoundLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.text.TextUtilities;

/**
 * Extends the ValidationException exception to allow the detail text
 * to identify the invalid object as well as the required condition.
 */
public class IdentifiableObjectValidationException extends ValidationException
{
	private static final long serialVersionUID = 4149455682634441839L;
	
	
    private ILocalizableMessage		fInvalidObjectIdentifier;						// Message describing object which failed validation.
    private ILocalizableMessage		fInvalidObjectRequiredCondition;				// Message describing required condition which wasn't satisfied

    /**
    * Creates an object validate exception with default exception message containing invalid object identifier
    * and invalid field condition.
    */
    public IdentifiableObjectValidationException()
    {
       this.init(null, null);
    }

    /**
    * Create an object validate validate exception
    *
    * @param invalidObjectRequiredCondition when invoked, the exception message will contain a default invalid object identifier
    *    but will include the given condition which was not met
    */
    public IdentifiableObjectValidationException(ILocalizableMessage invalidObjectRequiredCondition)
    {
       this.init(null, invalidObjectRequiredCondition);
    }
    
    /**
     * Create an object validate validate exception
     *
     * @param invalidObjectRequiredCondition the condition which was not met
     * @param usePrefix if true, the default user message prefix is used; otherwise the prefix is empty
     * @param useObjectIdentifier if true, the default invalid object identifier is used; otherwise the identifier is empty
     */
    public IdentifiableObjectValidationException(ILocalizableMessage invalidObjectRequiredCondition, boolean usePrefix, boolean useObjectIdentifier)
    {
        // A null argument makes the matching part fall back to its default message, and
        // kEmptyMessage suppresses that part instead.
        this(usePrefix ? null : kEmptyMessage, useObjectIdentifier ? null : kEmptyMessage, invalidObjectRequiredCondition);
    }
    
    /**
    * Create an object validate validate exception
    *
    * @param invalidObjectIdentifier used to annotate the exception message detail
    * @param invalidObjectRequiredCondition used to annotate the exception message
    */
    public IdentifiableObjectValidationException(ILocalizableMessage invalidObjectIdentifier, ILocalizableMessage invalidObjectRequiredCondition)
    {
       this.init(invalidObjectIdentifier, invalidObjectRequiredCondition);
    }

    /**
    * Create an object validate validate exception
    *
    * @param userMessagePrefix user supplied message part describing contextual information in which validation failed
    * @param invalidObjectIdentifier used to annotate the exception message detail
    * @param invalidObjectRequiredCondition used to annotate the exception message
    */
    public IdentifiableObjectValidationException(ILocalizableMessage userMessagePrefix, ILocalizableMessage invalidObjectIdentifier, ILocalizableMessage invalidObjectRequiredCondition)
    {
       // A null prefix makes the superclass use its default user message prefix.
       super(userMessagePrefix);
       this.init(invalidObjectIdentifier, invalidObjectRequiredCondition);
    }

    /**
     * Both parts are always non-null afterwards, because a missing argument is replaced by a
     * default resource key.
     */
    private void init(ILocalizableMessage invalidObjectIdentifier, ILocalizableMessage invalidObjectRequiredCondition)
    {
       this.fInvalidObjectIdentifier = invalidObjectIdentifier;
       if(this.fInvalidObjectIdentifier == null)
          this.fInvalidObjectIdentifier = new SimpleLocalizableMessage("Validation_Default_Invalid_Object_Identifier");

        this.fInvalidObjectRequiredCondition = invalidObjectRequiredCondition;
        if(this.fInvalidObjectRequiredCondition == null)
          this.fInvalidObjectRequiredCondition = new SimpleLocalizableMessage("Validation_Default_Invalid_Object_Required_Condition");
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.validate.ValidationException#getRequiredCondition() */
    public ILocalizableMessage getRequiredCondition()
    {
       // Overrides the superclass condition so that the composed exception message reads
       // "<identifier> <condition>" after the prefix.
       return new CompoundLocalizableMessage(this.getInvalidObjectIdentifier(), TextUtilities.getSpaceLocalizableMessage(), this.getInvalidObjectRequiredCondition());
    }

    /**
    * Returns the identifier of the invalid object described by this exception
    */
    public ILocalizableMessage getInvalidObjectIdentifier()
    {
       return this.fInvalidObjectIdentifier;
    }

    /**
    * Returns the object condition which was not met by the invalid object
    */
    public ILocalizableMessage getInvalidObjectRequiredCondition()
    {
       return this.fInvalidObjectRequiredCondition;
    }
}
