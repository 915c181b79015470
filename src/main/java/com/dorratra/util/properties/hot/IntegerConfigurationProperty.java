package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Configuration property which is a single integer.
 * 
 */
public class IntegerConfigurationProperty extends ConfigurationProperty {
    
    //////////////////
    // Constructors
    /////////////////
    
    /**
     * Constructs a hot, non-indexed IntegerConfigurationProperty with
     * null not allowed.
     * 
     * @param name property name
     * @param defaultValue the default value this property supports
     * @param feedback how to display feedback to the user
     * @param module the module supporting this property
     * @param localizer supports localized text.
     */
    public IntegerConfigurationProperty(String name,
                                        Integer defaultValue,
                                        IModuleFeedbackChannel feedback,
                                        Module module,
                                        IStringLocalizer localizer) {
        super(name,
              defaultValue,
              feedback,
              module,
              localizer);
    }
    
    /**
     * Constructs a hot, non-indexed IntegerConfigurationProperty with
     * null not allowed.
     * 
     * @param name property name
     * @param defaultValue the default value this property supports
     * @param descriptionKey the basis for a description of the function of this property
     * @param feedback how to display feedback to the user
     * @param module the module supporting this property
     * @param localizer supports localized text.
     */
    public IntegerConfigurationProperty(String name,
                                        Integer defaultValue,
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
     * @param localizer supports localized text.
     */
    public IntegerConfigurationProperty(String name,
                                        Integer defaultValue,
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
     * line or from a configuration file.  This implementation overrides that of {@link ConfigurationProperty#convert(String)}
     * and uses the normal <code>Integer</code> constructor.
     * <i>null</i> is not a valid input.
     * 
     * @param s
     * 
     * @return converted object.
     * 
     * @throws NullPointerException if s is <code>null</code>
     * @throws IllegalArgumentException if the object couldn't be built from s.
     * 
     */
    public Object convert(String s) {
        // Leading and trailing spaces are removed, for example " 42 " becomes 42. Non-numeric or
        // overflowing text throws NumberFormatException, which is an IllegalArgumentException. A
        // null input throws NullPointerException.
        return new Integer(s.trim());
    }

}
