package com.dorratra.util.properties.hot;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Configuration property which is a set of hosts.
 *  
 */
public class HostSetConfigurationProperty extends ConfigurationProperty {
    
    //////////////////
    // Constructors
    /////////////////
    
    /**
     * Constructs a hot, non-indexed HostSetConfigurationProperty with
     * defaultValue = empty set and null not valid
     * 
     * @param name property name
     * @param descriptionKey the basis for a description of the function of
     * this property
     * @param feedback how to display feedback to the user
     * @param module the module supporting this property
     * @param localizer supports localized text.
     */
    public HostSetConfigurationProperty(String name,
                                        String descriptionKey,
                                        IModuleFeedbackChannel feedback,
                                        Module module,
                                        IStringLocalizer localizer) {
        // Each instance gets its own empty default set. The set is stored as given and is not
        // defensively copied here.
        super(name,
              new HashSet(), // defaultValue
              descriptionKey,
              feedback,
              module,
              localizer);
    }
    
    /**
     * Builds a HostSetConfigurationProperty.
     * 
     * @param name property name
     * @param defaultValue the default value this property supports
     * @param descriptionKey the basis for the description of the function of
     * this property.
     * @param unitsKey how to describe the units used in this property's value
     * @param isHot whether this property can have its value changed ad hoc
     * @param isNullValid whether <code>null</code> is a valid value for this property
     * @param feedback how to display feedback to the user
     * @param module the module supporting this property
     * @param localizer supports localized text.
     */
    public HostSetConfigurationProperty(String name,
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
     * Converts property strings into a corresponding HashSet of internet addresses
     * (if possible).
     * </p>
     * 
     * <p>
     * Any hosts that cannot be resolved will be ignored and a warning posted via 
     * this property's associated {@link com.dorratra.util.feedback.IModuleFeedbackChannel IModuleFeedbackChannel}.
     * </p>
     * 
     * @param s input string: a comma-separated list of hosts
     * 
     * @return resulting non-null set of parsed InternetAddresses
     */
    public Object convert(String s) {
        Set convertedValue = new HashSet();
        // Each comma-separated entry goes through name resolution, which may perform a DNS lookup
        // and block.
        Set rawValues = StringUtils.parseAndTrimListToSet(s, ",");
        Iterator i = rawValues.iterator();
        while (i.hasNext()) {
            String rv = ((String)i.next()).trim();
            try {
                convertedValue.add(InetAddress.getByName(rv));
            } catch (UnknownHostException e) {
                // A host that cannot be resolved is dropped with a warning. If every host fails,
                // the result is an empty set rather than an error. A silent property throws
                // NullPointerException here, because getFeedback() returns null.
                getFeedback().warn(
                        formatLocalizedMessage(
                                "Hot_Property_Invalid_Message",
                                e.getLocalizedMessage(),
                                rv));
            } catch (SecurityException e) {
                getFeedback().warn(
                        formatLocalizedMessage(
                                "Hot_Property_Invalid_Message",
                                e.getLocalizedMessage(),
                                rv));
                
            }
        }
        return convertedValue;
    }
    
    /**
     * Each address is rendered with its host name, which may require a reverse lookup. Units are
     * not appended, unlike the base toString. For example, a set of two hosts renders as "a,b".
     */
    public String toString(Object v) {
        StringBuffer result = new StringBuffer();
        result.append('"');
        if (v != null) {
            Iterator i = ((Set)v).iterator();
            String sep = "";
            // HashSet order is not defined, so the same set can render in a different order from
            // run to run.
            while (i.hasNext()) {
                result.append(sep);
                sep = ",";
                result.append(((InetAddress)i.next()).getHostName());
            }
        }
        result.append('"');
        return result.toString();
    }
}
