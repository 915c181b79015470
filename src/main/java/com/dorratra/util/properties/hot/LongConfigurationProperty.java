package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Configuration property which is a single long.
 *  
 */
public class LongConfigurationProperty extends ConfigurationProperty {
    
    //////////////////
    // Constructors
    /////////////////
    
    /**
     * Constructs a hot, non-indexed LongConfigurationProperty with
     * null not allowed.
     * 
     * @param name property name
     * @param defaultValue the default value this property supports
     * @param feedback how to display feedback to the user
     * @param module the module supporting this property
     * @param localizer supports localized text.
     */
    public LongConfigurationProperty(String name,
                                     Long defaultValue,
                                     IModuleFeedbackChannel feedback,
                                     Module module,
                                     IStringLocalizer localizer) {
        // The base constructor runs validation and any system-property fix before this subclass
        // finishes constructing.
        super(name,
              defaultValue,
              feedback,
              module,
              localizer);
    }
    
    /**
     * Constructs a hot, non-indexed LongConfigurationProperty with
     * null not allowed.
     * 
     * @param name property name
     * @param defaultValue the default value this property supports
     * @param descriptionKey how to describe the function of this property
     * @param feedback how to display feedback to the user
     * @param module the module supporting this property
     * @param localizer supports localized text.
     */
    public LongConfigurationProperty(String name,
                                     Long defaultValue,
                                     String descriptionKey,
                                     IModuleFeedbackChannel feedback,
                                     Module module,
                                     IStringLocalizer localizer) {
        super(name,
              defaultValue,
              descriptionKey,
              feedback,
              module,
              localizer);
    }

    /**
     * Builds a ConfigurationProperty.
     * 
     * @param name property name
     * @param defaultValue the default value this property supports
     * @param descriptionKey how to describe the function of this property
     * @param unitsKey how to describe the units used in this property's value
     * @param isHot whether this property can have its value changed ad hoc
     * @param isNullValid whether <code>null</code> is a valid value for this property
     * @param feedback how to display feedback to the user
     * @param module the module supporting this property
     * @param localizer object that supports localized strings
     */
    public LongConfigurationProperty(String name,
                                     Long defaultValue,
                                     String descriptionKey,
                                     String unitsKey,
                                     boolean isHot,
                                     boolean isNullValid,
                                     IModuleFeedbackChannel feedback,
                                     Module module,
                                     IStringLocalizer localizer) {
        super(name,
              defaultValue,
              descriptionKey,
              unitsKey,
              isHot,
              isNullValid,
              feedback,
              module,
              localizer);
    }
    
    /////////////////////////
    // Public Methods
    /////////////////////////
    
    /**
     * Converts string values to object forms suitable for setting.  Typically, 
     * this function is called to interpret the value recovered from the command 
     * line or from a configuration file.  LongConfigurationProperty extends {@link 
     * ConfigurationProperty#convert(String)} to include actual string to number 
     * conversion. Null and empty strings result in the default value being returned.
     * 
     * @param s
     * 
     * @return converted object.
     * 
     * @throws IllegalArgumentException if the object couldn't be built from s.
     * 
     */
    public Object convert(String s) {
        // Unlike the integer version, a null or blank string does not throw. It yields the current
        // default, so a blank system property fixes the property at its default.
        Long convertedValue = null;
        if (s == null) {
            convertedValue = (Long)getDefaultValue();
        } else {
            String trimmed = s.trim();
            if (trimmed.length() == 0) {
                // The default is returned as a value of its own, not a marker for "use the
                // default", so setting it later records it as non-default.
                convertedValue = (Long)getDefaultValue();
            } else {
                // Non-numeric or out-of-range text throws NumberFormatException, for example for
                // "9223372036854775808".
                convertedValue = new Long(trimmed);
            }
        }
        return convertedValue;
    }
}
