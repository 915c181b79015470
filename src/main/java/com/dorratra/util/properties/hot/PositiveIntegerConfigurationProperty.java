package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Configuration property which is a non-negative integer value.
 *  
 */
public class PositiveIntegerConfigurationProperty
	extends IntegerConfigurationProperty {
	
	//////////////////
	// Constructors
	/////////////////
    
    /**
     * Constructs a hot, non-indexed PositiveIntegerConfigurationProperty 
     * with null not allowed.
     * 
     * @param name property name
     * @param defaultValue the default value this property supports
     * @param feedback how to display feedback to the user
     * @param module the module supporting this property
     * @param localizer supports localized text.
     */
    public PositiveIntegerConfigurationProperty(String name,
                                                Integer defaultValue,
                                                IModuleFeedbackChannel feedback,
                                                Module module,
                                                IStringLocalizer localizer) {
        // Zero is allowed despite the class name. validate rejects only negative values.
        super(name,
              defaultValue,
              feedback,
              module,
              localizer);
    }

    /**
     * Constructs a hot, non-indexed PositiveIntegerConfigurationProperty 
     * with null not allowed.
     * 
     * @param name property name
     * @param defaultValue the default value this property supports
     * @param descriptionKey how to describe the function of this property
     * @param feedback how to display feedback to the user
     * @param module the module supporting this property
     * @param localizer supports localized text.
     */
    public PositiveIntegerConfigurationProperty(String name,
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
     * Constructs a PositiveIntegerConfigurationProperty.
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
    public PositiveIntegerConfigurationProperty(String name,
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
    
	///////////////////
	// Public Methods
	///////////////////
	
	/**
	 * Modifies the default validation provided by ConfigurationProperty to include validation for
	 * non-<code>null</code> values by insisting they be greater than or equal to zero. 
	 * 
	 * @param value integer to verify.
	 * 
	 * @return success status.
	 */
	public boolean validate(Object value) {
		if(value != null) {
			// A value that is not an Integer throws ClassCastException. That exception is not
			// caught by validateValue, so it propagates to the caller.
			if(((Integer)value).intValue() < 0) {
				// The thrown message becomes the reason slot {3} in the caller's error message.
				throw new IllegalArgumentException(
					getLocalizer().IStringLocalizer_getLocalizedString(
										"Hot_Property_Negative_Value"));
			}
		}
		// A null passes this check, so rejecting null depends on isNullValid being honoured
		// elsewhere.
		return true;
	}
}
