package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Provides an implementation of converting values provided externally from enumeration values
 * in a programmatically-compatible form.  The value of the property is the <code>Integer</code>
 * index of the matching entry in {@link #getValidValues()}.
 */
public class EnumConfigurationProperty extends ConfigurationProperty {

	/////////////////////////
	// Constructors
	/////////////////////////
	
	/**
	 * Builds an EnumConfigurationProperty.
	 * 
	 * @param name property name
	 * @param defaultValue the default value this property supports
	 * @param validValues the list of valid values; the property's value is an index into it.
	 * @param feedback how to display feedback to the user
	 * @param module the module supporting this property
	 * @param localizer supports localized text.
	 */
	public EnumConfigurationProperty(String name,
									Integer defaultValue,
									String[] validValues,
									IModuleFeedbackChannel feedback,
									Module module,
                                    IStringLocalizer localizer) {
		// The description key is passed explicitly as the generic key and units are null, so units
		// render empty.
		this(name,
			 defaultValue,
			 validValues,
			 "Hot_Property_Configuration_Property",
			 null,
			 true /* hot */,
			 false /* null not supported */,
			 feedback,
			 module,
             localizer);
	}
	
	/**
     * Builds an EnumConfigurationProperty.
     *  
     * @param name property name
     * @param defaultValue the default value this property supports
     * @param validValues the list of valid values; the property's value is an index into it.
     * @param descriptionKey how to describe the function of this property
     * @param feedback how to display feedback to the user
     * @param module the module supporting this property
     * @param localizer supports localized text.
     */
	public EnumConfigurationProperty(String name,
	        						Integer defaultValue,
									String[] validValues,
									String descriptionKey,
									IModuleFeedbackChannel feedback,
									Module module,
                                    IStringLocalizer localizer) {
        this(name,
             defaultValue,
             validValues,
             descriptionKey,
             null,
             true /* hot */,
             false /* null not supported */,
             feedback,
             module,
             localizer);
    }
    
    /**
     * Builds an EnumConfigurationProperty.
     * 
     * @param name property name
     * @param defaultValue the default value this property supports
     * @param validValues the list of valid values; the property's value is an index into it.
     * @param descriptionKey how to describe the function of this property
     * @param unitsKey how to describe the units used in this property's value
     * @param isHot whether this property can have its value changed ad hoc
     * @param isNullValid whether <code>null</code> is a valid value for this property
     * @param feedback how to display feedback to the user
     * @param module the module supporting this property
     * @param localizer supports localized text.
     * 
     * @throws IllegalArgumentException if there are no valid values or the default value
     * is out of range.
     */
    public EnumConfigurationProperty(String name,
									Integer defaultValue,
									String[] validValues,
									String descriptionKey,
									String unitsKey,
									boolean isHot,
									boolean isNullValid,
									IModuleFeedbackChannel feedback,
									Module module,
                                    IStringLocalizer localizer) {
		super(name,
              defaultValue,
              validValues,
              descriptionKey,
              unitsKey,
              isHot,
              isNullValid,
              feedback,
              module,
              localizer);
		
        // These checks run only after the superclass constructor has finished, which includes its
        // validation and any fixing from a system property. A null validValues array fails here
        // with NullPointerException.
        if(validValues.length == 0) {
			throw new IllegalArgumentException("No valid values");
		}
		// A null defaultValue throws NullPointerException here, even when isNullValid is true.
		int dv = defaultValue.intValue();
		if(dv < 0 || dv >= validValues.length) {
			throw new IllegalArgumentException(
					new StringBuffer("Invalid default value (")
							.append(dv)
							.append(")").toString());
		}
	}

	////////////////////
	// Public methods.
	// See ConfigurationProperty for details.
	////////////////////

	/**
	 * Converts the string form of the enumeration value to the "internal" enumeration value.
	 */
	public Object convert(String s) {
		// Only surrounding whitespace is ignored. Matching is exact and case-sensitive, for
		// example " Low " matches "Low" but "low" does not. A null input throws
		// NullPointerException.
		String v = s.trim();
        String[] validValues = getValidValues();
		for(int i = 0; i < validValues.length; i++) {
			// The first matching entry wins. If validValues holds duplicates, the later index is
			// never produced by conversion.
			if(v.equals(validValues[i])) {
				return new Integer(i);
			}
		}
		// The error lists every choice, quoting each non-null entry and showing a null entry as
		// the text null, for example 'A', 'B', null.
		StringBuffer validValuesList = new StringBuffer();
		String sep = "";
		for(int i = 0; i < validValues.length; i++) {
			String vv = validValues[i];		  
			validValuesList.append(sep);
			if(vv != null) {
				validValuesList.append("'");
			}
			validValuesList.append(vv);
			if(vv != null) {
				validValuesList.append("'");
			}
			sep = ", ";
		}
        throw new IllegalArgumentException(
            getLocalizer().IStringLocalizer_getFormattedLocalizedString(
        		"Hot_Property_Unrecognized_Value",
        		validValuesList.toString()));
	}

    /**
     * See ConfigurationProperty.toString(Object) for details.
     * 
     * @param v integer value indicating an element from the getValidValues array
     * 
     * @return the string of interest.
     */
    public String toString(Object v) {
		return
			(v == null)
				? toString((String)null)
				: toString(getValidValues()[((Integer)v).intValue()]);
	}
}
