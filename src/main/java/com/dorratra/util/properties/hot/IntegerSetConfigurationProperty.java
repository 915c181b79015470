package com.dorratra.util.properties.hot;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Configuration property which is a set of integers.
 * 
 * @see com.dorratra.util.properties.hot.HostSetConfigurationProperty
 * 
 */
public class IntegerSetConfigurationProperty extends ConfigurationProperty {

    //////////////////
    // Constructors
    /////////////////

    /**
     * Constructs a hot, non-indexed IntegerSetConfigurationProperty with
     * defaultValue = empty set and null not valid
     * 
     * @param name property name
     * @param descriptionKey how to describe the function of this property
     * @param feedback how to display feedback to the user
     * @param module the module supporting this property
     * @param localizer supports localized text.
     */
    public IntegerSetConfigurationProperty(String name,
                                        String descriptionKey,
                                        IModuleFeedbackChannel feedback,
                                        Module module,
                                        IStringLocalizer localizer) {
        // The empty default set is stored as given and is not copied.
        super(name,
                new HashSet(), // defaultValue
                descriptionKey,
                feedback,
                module,
                localizer);
    }

    /**
     * Builds a IntegerSetConfigurationProperty.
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
    public IntegerSetConfigurationProperty(String name,
                                        Set defaultValue,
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
    // Public methods
    /////////////////////////

    /**
     * <p>
     * Converts property strings into a corresponding HashSet of integers
     * (if possible).
     * </p>
     * 
     * <p>
     * Any integers that cannot be parsed will be ignored and a warning posted via 
     * this property's associated {@link com.dorratra.util.feedback.IModuleFeedbackChannel IModuleFeedbackChannel}.
     * </p>
     * 
     * @param s input string: a comma-separated list of integers
     * 
     * @return resulting non-null HashSet of parsed integers
     */
    public Object convert(String s) {
        Set convertedValue = new HashSet();
        // Duplicate entries collapse in the resulting set, for example "1,1,2" becomes {1,2}.
        Set rawValues = StringUtils.parseAndTrimListToSet(s, ",");
        Iterator i = rawValues.iterator();
        while (i.hasNext()) {
            String rv = ((String)i.next()).trim();
            try {

                // Text out of int range, such as "3000000000", throws NumberFormatException. That
                // entry is skipped with a warning.
                Integer convertedInt = new Integer(rv);
                convertedValue.add(convertedInt);
            } catch (NumberFormatException e) {
                // Entries that fail to parse are dropped, so mixed input keeps only the valid
                // integers. A silent property throws NullPointerException here.
                getFeedback().warn(                        
                        formatLocalizedMessage(
                                "Hot_Property_Invalid_Message",
                                e.getMessage(),
                                rv));            

            }       
        }
        return convertedValue;
    }

    /**
     * Elements are joined without spaces inside quotes, for example "1,2". The order follows
     * HashSet iteration, and no units are appended.
     */
    public String toString(Object v) {
        StringBuffer result = new StringBuffer();
        result.append('"');
        if (v != null) {
            Iterator i = ((Set)v).iterator();
            String sep = "";
            while (i.hasNext()) {
                result.append(sep);
                sep = ",";
                result.append(i.next());
            }
        }
        result.append('"');
        return result.toString();
    }
}
