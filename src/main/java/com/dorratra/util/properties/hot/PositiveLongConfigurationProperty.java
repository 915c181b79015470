package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Configuration property which is a non-negative long value.
 *  
 */
public class PositiveLongConfigurationProperty
	extends LongConfigurationProperty {
	

    /**
     * Constructs a hot, non-indexed PositiveLongConfigurationProperty
     * with null not allowed.
     * 
     * @param name property name
     * @param defaultValue the default value this property supports
     * @param feedback how to display feedback to the user
     * @param module the module supporting this property
     * @param localizer supports localized text.
     */
    public PositiveLongConfigurationProperty(String name,
                                             Long defaultValue,
                                             IModuleFeedbackChannel feedback,
                                             Module module,
                                             IStringLocalizer localizer) {
        // As with the integer version, zero is valid and only negative values are refused.
        super(name,
              defaultValue,
              feedback,
              module,
              localizer);
    }
    
    /**
     * Constructs a hot, non-indexed PositiveLongConfigurationProperty
     * with null not allowed.
     * 
     * @param name property name
     * @param defaultValue the default value this property supports
     * @param descriptionKey how to describe the function of this property
     * @param feedback how to display feedback to the user
     * @param module the module supporting this property
     * @param localizer supports localized text.
     */
    public PositiveLongConfigurationProperty(String name,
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
     * Constructs a PositiveLongConfigurationProperty.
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
    public PositiveLongConfigurationProperty(String name,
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

	/**
	 * Rejects negative non-<code>null</code> values.
	 * 
	 * @param value long to verify.
	 * 
	 * @return success status.
	 */
	public boolean validate(Object value) {
		if(value != null) {
			// A value that is not a Long throws ClassCastException, which validateValue does not
			// catch.
			if(((Long)value).longValue() < 0) {
				// The localized message is carried as the rejection reason into the caller's error
				// text.
				throw new IllegalArgumentException(
					getLocalizer().IStringLocalizer_getLocalizedString(
										"Hot_Property_Negative_Value"));
			}
		}
		// A null is accepted here, so whether null is allowed depends on validate in
		// ConfigurationProperty and on isNullValid.
		return true;
	}
}
