package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Encapsulates the properties of a hot-deployable boolean configuration property.
 * A boolean property accepts only the strings "true" and "false" (ignoring case).
 * Any other value, including null, is rejected with an IllegalArgumentException.
 */
public class BooleanConfigurationProperty extends ConfigurationProperty{
    /**
     * Constructs a boolean property with the given constructor args.
     *
     * @param name the property's name.
     * @param defaultValue the default value for the property.
     * @param feedback the IModuleFeedbackChannel for this property.
     * @param module the module with which these properties are associated.
     * @param localizer the localizer to be used by the feedback channel.
     */
    public BooleanConfigurationProperty(String name, Boolean defaultValue, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer){
        super(name, defaultValue, feedback, module, localizer);
    }

    /**
     * Constructs a boolean property with the given constructor args.
     *
     * @param name the property's name.
     * @param defaultValue the default value for the property.
     * @param descriptionKey the key used to find the localized description
     *         of this property.
     * @param feedback the IModuleFeedbackChannel for this property.
     * @param module the module with which these properties are associated.
     * @param localizer the localizer to be used by the feedback channel.
     */
    public BooleanConfigurationProperty(String name, Boolean defaultValue,String descriptionKey, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer){
        super(name, defaultValue, descriptionKey, feedback, module, localizer);
    }

    /**
     * Constructs a boolean property with the given constructor args.
     *
     * @param name the property's name.
     * @param defaultValue the default value for the property.
     * @param descriptionKey the key used to find the localized description
     *         of this property.
     * @param isHot true if the property can be set at runtime, false if
     *         it can only be changed at startup.
     * @param isNullValid true if the property can be set to null.
     * @param feedback the IModuleFeedbackChannel for this property.
     * @param module the module with which these properties are associated.
     * @param localizer the localizer to be used by the feedback channel.
     */
    public BooleanConfigurationProperty(String name, Boolean defaultValue, String descriptionKey, boolean isHot, boolean isNullValid, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer){
        super(name, defaultValue, descriptionKey, null, isHot, isNullValid, feedback, module,     localizer);
    }

    /**
     * Returns a Boolean only for "true" or "false" in any letter case, so "TRUE" yields
     * Boolean.TRUE; blanks, "yes", "1" and null all fall through to the exception below.
     */
    public Object convert(String raw){
    	if(raw!=null){
	         // A case-insensitive comparison is needed here because Boolean.valueOf alone maps
	         // every string other than "true" to false instead of rejecting it.
	         if(raw.compareToIgnoreCase("true")==0 || raw.compareToIgnoreCase("false")==0){
	    	    return Boolean.valueOf(raw);
	         }
    	}
    	// The IllegalArgumentException is what ConfigurationManager catches and logs as an invalid
    	// value, so a bad string rejects the change without aborting processing.
    	throw new IllegalArgumentException("Bad boolean value.");
    }
}
