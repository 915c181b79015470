package com.dorratra.util.validate;

import com.dorratra.util.text.CompoundLocalizableMessage;
import com.dorratra.util.text.ILocalizableException;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.LocalizedMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.text.TextUtilities;

/**
 * The ValidationException provides a mechanism whereby the programmer is able to indicate that 
 * a required condition of some logic has not been met.  For example, the Account class may 
 * require that the <i>userName</i> property must be non-empty and the property
 * must not already exist in the persistent store.  The latter condition is termed a conditional
 * exception.
 * <br>
 * The ValidationException provides default Resource Bundle translated exception messages.
 * Reasons for creating a translated message are given <a href="#Localization">below</a>.
 * <br>
 * 
 * <a name="Localization"> </a>
 * <br>
 * <h2>Plug-in Localization Requirements</h2>
 * The ValidationException class uses the ILocalizableMessage interface to internationalize exception message strings.
 * <br>
 * <h3>ILocalizableMessage</h3>
 * The ILocalizableMessage interface provides a way to finish localizable message by providing the text string 
 * message which should be disaplyed to a user, and by providing the locale to be used to find the translation for 
 * the string message.  This flexability allows for translated messages to be composed of
 * multiple string message "sub-parts", thus expanding the set of translated messages which can be formed without
 * forcing translators to translate the entire set of similar but not identical messages; Examples: <br>
	<ul>
	<li>You have validation failed: required unique property userName of Accountent already exists.</li>
	<li>Validation failed: required unique property userName of Accountent must not be an empty string.</li>
	<br>
	Consider the localizibility of "required unique property <property string> of <construction string> plus the 
	third sub-part appended afterwards (the sub-parts testing for uniqueness and emptyness or spaces are merged in 
	the example).  The same validation failed prefix, and the third part, can be re-used to construct additional messages.
	It would greatly complicate the translator's task to force translation of both (1), (2) along with (3) and (4).
	</ul>
 * For this reason, any strings which the concrete implementation of the ValidationException class 
 * uses to form the ValidationException may be localizable messages.  The set of strings used by
 * ValidationException are available by calling certain public methods.  They should be considered to be localizable
 * messages until clearly stated otherwise.  
 * <br>
 */
public class ValidationException extends Exception implements ILocalizableException
{
	private static final long serialVersionUID = -7191870039016966229L;
	
	private ILocalizableMessage				fUserMessagePrefix;			// user annotation of where in app condition check failed
    private ILocalizableMessage				fRequiredCondition;			// string which describes the required condition that wasn't met

    /**
     * Passed instead of null where a message part must be empty rather than defaulted.
     */
    protected static final ILocalizableMessage kEmptyMessage = new LocalizedMessage("");

    public ValidationException()
    {
       this(null, null);
    }
    
    public ValidationException(ILocalizableMessage requiredCondition)
    {
       this(null, requiredCondition);
    }
    
    public ValidationException(ILocalizableMessage requiredCondition, boolean usePrefix)
    {
        // With usePrefix false the prefix is empty rather than the default prefix.
        this (usePrefix ? null : kEmptyMessage, requiredCondition );
    }

        /**
         * If you provide one or the other, you must provide both.  You
         * should not provide only one or the other.
         * Both parameters given two strings will create a message of the
         * form <userMessagePrefix> <requiredCondition>.
         *
         * @param userMessagePrefix contextual information describing what user activity
         * caused constraint to be invoked; if null, a default prefix is used
         * @param requiredCondition what condition was not met; if null, a default condition is used
         */
        public ValidationException(ILocalizableMessage userMessagePrefix, ILocalizableMessage requiredCondition)
        {
           this.init(userMessagePrefix, requiredCondition);
        }

        /**
         * A null argument is replaced by a default resource key, so the getters never return null.
         */
        private void init(ILocalizableMessage userMessagePrefix, ILocalizableMessage requiredCondition)
        {
           this.fUserMessagePrefix = userMessagePrefix;
           if(this.fUserMessagePrefix == null)
              this.fUserMessagePrefix = new SimpleLocalizableMessage("Validation_Default_User_Message_Prefix");

            // Set up message describing the required condition

            this.fRequiredCondition = requiredCondition;
            if(this.fRequiredCondition == null)
              this.fRequiredCondition = new SimpleLocalizableMessage("Validation_Default_Required_Condition");
        }

        /**
        * @returns the user message prefix which may have been supplied as part of the full
        * detailed exception message.  This is normally available in order to know if the 
        * exception message should be suffixed to a higher level message when rethrowing
        */
		public ILocalizableMessage getUserMessagePrefix()
        {
           return this.fUserMessagePrefix;
		}

        /**
        * Returns the translatable message part describing the condition that was not met
        */
		public ILocalizableMessage getRequiredCondition()
        {
           return this.fRequiredCondition;
		}

		/* (non-Javadoc)
		 * @see com.dorratra.util.text.ILocalizableException#ILocalizableException_getLocalizableMessage()
		 */
		public ILocalizableMessage ILocalizableException_getLocalizableMessage() 
		{
			// The composed message is "<prefix> <condition><terminator>". Subclasses that override
			// getRequiredCondition do not change this, because the field is read directly.
			return new CompoundLocalizableMessage( this.fUserMessagePrefix, TextUtilities.getSpaceLocalizableMessage(),
             this.fRequiredCondition, TextUtilities.getSentenceTerminatorLocalizableMessage());
		}
}
