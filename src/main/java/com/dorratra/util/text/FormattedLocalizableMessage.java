/*
 * Represents a message whose text comes from a resource key filled in with parameters, where each
 * parameter is itself a localizable message. Constructors turn raw Strings into parameter
 * messages: a String flagged for localization is wrapped in SimpleLocalizableMessage, and an
 * unflagged one is wrapped in LocalizedMessage, which returns its text unchanged. The convenience
 * forms without flags mark every String unflagged. Rendering first renders every parameter with
 * the same localizer and locale, then passes the key and the resulting Strings to the localizer's
 * formatting method. Only the key and the parameter array are written during externalization.
 */
package com.dorratra.util.text;

import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

public class FormattedLocalizableMessage implements ILocalizableMessage, Externalizable {

    private static final long         serialVersionUID = 4053469815997991262L;
    /**
     * Parameter messages in order; the message at position i becomes element i of the String array
     * passed to the formatter.
     */
    private ILocalizableMessage[]     fParameters;
    private String                    fKey;
        
    /**
     * Required by Externalizable, since deserialization creates the object with it before calling
     * readExternal. The key and parameters stay null until then, so rendering before readExternal
     * throws NullPointerException on the array.
     */
    public FormattedLocalizableMessage() {
        super();
    }
    
    
    /**
     * Both arrays are indexed together, so parametersNeedLocalization must be at least as long as
     * stringParameters or the loop throws ArrayIndexOutOfBoundsException; extra flags are ignored.
     * For example, {"file.txt", "err.perm"} with {false, true} gives a LocalizedMessage for the
     * file name and a SimpleLocalizableMessage for the second value.
     */
    public FormattedLocalizableMessage( String messageKey, String[] stringParameters, boolean[] parametersNeedLocalization ) {
        this.fKey = messageKey;
        this.fParameters = new ILocalizableMessage[stringParameters.length];
        
        for( int i = 0; i < stringParameters.length; i++ ) {
            if( parametersNeedLocalization[i] ) {
                this.fParameters[i] = new SimpleLocalizableMessage( stringParameters[i] );
            }
            else {
                this.fParameters[i] = new LocalizedMessage( stringParameters[i] );
            }
        }
    }
    
    /**
     * Every String is treated as already localized and wrapped in LocalizedMessage. A null array
     * throws NullPointerException when its length is read, while a null element becomes the text
     * "null".
     */
    public FormattedLocalizableMessage( String messageKey, String[] stringParameters ) {
        this.fKey = messageKey;
        this.fParameters = new ILocalizableMessage[stringParameters.length];
        for( int i = 0; i < stringParameters.length; i++ ) {
            this.fParameters[i] = new LocalizedMessage( stringParameters[i] );
        }
    }
    
    
    /**
     * The caller's array is stored as is, not copied, so later changes to it show up in this
     * message. Only the array itself is checked with Assertion.wilyAssert, not its elements.
     */
    public FormattedLocalizableMessage( String messageKey, ILocalizableMessage[] parameters ) {
        Assertion.wilyAssert( parameters != null );
        this.fKey = messageKey;
        this.fParameters = parameters; 

    }
    
    public FormattedLocalizableMessage( String messageKey, String parameterOne, boolean parameterOneNeedsLocalization ) {
        this( messageKey, new String[] { parameterOne }, new boolean[] { parameterOneNeedsLocalization } );
    }

    public FormattedLocalizableMessage( String messageKey, String parameterOne, boolean parameterOneNeedsLocalization, String parameterTwo, boolean parameterTwoNeedsLocalization ) {
        this( messageKey, new String[] { parameterOne, parameterTwo }, new boolean[] { parameterOneNeedsLocalization, parameterTwoNeedsLocalization } );
    }

    public FormattedLocalizableMessage( String messageKey, String parameterOne, boolean parameterOneNeedsLocalization, String parameterTwo, boolean parameterTwoNeedsLocalization, String parameterThree, boolean parameterThreeNeedsLocalization ) {
        this( messageKey, new String[] { parameterOne, parameterTwo, parameterThree }, new boolean[] { parameterOneNeedsLocalization, parameterTwoNeedsLocalization, parameterThreeNeedsLocalization } );
    }

    public FormattedLocalizableMessage( String messageKey, String parameterOne, boolean parameterOneNeedsLocalization, String parameterTwo, boolean parameterTwoNeedsLocalization, String parameterThree, boolean parameterThreeNeedsLocalization, String parameterFour, boolean parameterFourNeedsLocalization) {
        this( messageKey, new String[] { parameterOne, parameterTwo, parameterThree, parameterFour }, new boolean[] { parameterOneNeedsLocalization, parameterTwoNeedsLocalization, parameterThreeNeedsLocalization, parameterFourNeedsLocalization } );
    }

    public FormattedLocalizableMessage( String messageKey, String parameterOne, boolean parameterOneNeedsLocalization, String parameterTwo, boolean parameterTwoNeedsLocalization, String parameterThree, boolean parameterThreeNeedsLocalization, String parameterFour, boolean parameterFourNeedsLocalization, String parameterFive, boolean parameterFiveNeedsLocalization ) {
        this( messageKey, new String[] { parameterOne, parameterTwo, parameterThree, parameterFour, parameterFive }, new boolean[] { parameterOneNeedsLocalization, parameterTwoNeedsLocalization, parameterThreeNeedsLocalization, parameterFourNeedsLocalization, parameterFiveNeedsLocalization } );
    }

    public FormattedLocalizableMessage( String messageKey, String parameterOne, boolean parameterOneNeedsLocalization, String parameterTwo, boolean parameterTwoNeedsLocalization, String parameterThree, boolean parameterThreeNeedsLocalization, String parameterFour, boolean parameterFourNeedsLocalization, String parameterFive, boolean parameterFiveNeedsLocalization, String parameterSix, boolean parameterSixNeedsLocalization) {
        this( messageKey, new String[] { parameterOne, parameterTwo, parameterThree, parameterFour, parameterFive, parameterSix }, new boolean[] { parameterOneNeedsLocalization, parameterTwoNeedsLocalization, parameterThreeNeedsLocalization, parameterFourNeedsLocalization, parameterFiveNeedsLocalization, parameterSixNeedsLocalization } );
    }

    
    /**
     * These plain-String forms pass false for every flag, so their parameters are inserted
     * verbatim.
     */
    public FormattedLocalizableMessage( String messageKey, String parameterOne ) {
        this( messageKey, parameterOne, false );
    }

    public FormattedLocalizableMessage( String messageKey, String parameterOne, String parameterTwo ) {
        this( messageKey, parameterOne, false, parameterTwo, false );
    }

    public FormattedLocalizableMessage( String messageKey, String parameterOne, String parameterTwo, String parameterThree ) {
        this( messageKey, parameterOne, false, parameterTwo, false, parameterThree, false );
    }

    public FormattedLocalizableMessage( String messageKey, String parameterOne, String parameterTwo, String parameterThree, String parameterFour) {
        this( messageKey, parameterOne, false, parameterTwo, false, parameterThree, false, parameterFour, false );
    }

    public FormattedLocalizableMessage( String messageKey, String parameterOne, String parameterTwo, String parameterThree, String parameterFour, String parameterFive ) {
        this( messageKey, parameterOne, false, parameterTwo, false, parameterThree, false, parameterFour, false, parameterFive, false );
    }

    public FormattedLocalizableMessage( String messageKey, String parameterOne, String parameterTwo, String parameterThree, String parameterFour, String parameterFive, String parameterSix ) {
        this( messageKey, parameterOne, false, parameterTwo, false, parameterThree, false, parameterFour, false, parameterFive, false, parameterSix, false);
    }


    /**
     * Wraps the given messages in a new array. A null element is not checked here and throws
     * NullPointerException when the message is rendered.
     */
    public FormattedLocalizableMessage( String messageKey, ILocalizableMessage parameterOne ) {
        this( messageKey, new ILocalizableMessage[] { parameterOne } );
    }
    
    public FormattedLocalizableMessage( String messageKey, ILocalizableMessage parameterOne, ILocalizableMessage parameterTwo ) {
        this( messageKey, new ILocalizableMessage[] { parameterOne, parameterTwo } );
    }

    public FormattedLocalizableMessage( String messageKey, ILocalizableMessage parameterOne, ILocalizableMessage parameterTwo, ILocalizableMessage parameterThree ) {
        this( messageKey, new ILocalizableMessage[] { parameterOne, parameterTwo, parameterThree } );
    }

    public FormattedLocalizableMessage( String messageKey, ILocalizableMessage parameterOne, ILocalizableMessage parameterTwo, ILocalizableMessage parameterThree, ILocalizableMessage parameterFour ) {
        this( messageKey, new ILocalizableMessage[] { parameterOne, parameterTwo, parameterThree, parameterFour } );
    }

    
    
    /**
     * Uses the JVM default locale.
     */
    public String ILocalizableMessage_getLocalizedMessage(IStringLocalizer resourceBundle) {
        return ILocalizableMessage_getLocalizedMessage(resourceBundle, Locale.getDefault());
    }

    /**
     * Example: key "err.copy" with parameters LocalizedMessage("a.txt") and
     * LocalizedMessage("b.txt") renders each parameter to its own text, then returns
     * localizer.IStringLocalizer_getFormattedLocalizedString(locale, "err.copy", {"a.txt",
     * "b.txt"}). Nested FormattedLocalizableMessage parameters are rendered recursively in the
     * same way.
     */
    public String ILocalizableMessage_getLocalizedMessage(IStringLocalizer localizer, Locale locale) {
        String[] localizedParameters = new String[this.fParameters.length];
        
        for( int i = 0; i < fParameters.length; i++ ) {
            localizedParameters[i] = fParameters[i].ILocalizableMessage_getLocalizedMessage(localizer, locale);
        }
        
        return localizer.IStringLocalizer_getFormattedLocalizedString(locale, this.fKey, localizedParameters );
    }


    /**
     * Must read in the same order that writeExternal writes: the UTF key first, then the parameter
     * array object.
     */
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        fKey = oi.readUTF();
        fParameters = (ILocalizableMessage[])oi.readObject();        
    }


    /**
     * writeUTF does not accept a null key, so a message built with a null key cannot be written.
     * The array is serialized together with its elements, so each element must be serializable.
     */
    public void writeExternal(ObjectOutput oo) throws IOException {
        oo.writeUTF(fKey);
        oo.writeObject(fParameters);                
    }
}
