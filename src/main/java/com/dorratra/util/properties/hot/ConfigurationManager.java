package com.dorratra.util.properties.hot;

import com.dorratra.util.IComparer;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.Sorter;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class is the mechanism by which changes in configuration properties
 * are applied in a repeatable and consistent manner. 
 *
 */
public class ConfigurationManager implements IConfigurationListener {
    private final IModuleFeedbackChannel feedback;
    private final IStringLocalizer localizer;
    
    private final Map configurationProperties = new HashMap();
    private final Set configurationPropertySets = new HashSet();
    private final Properties rawProperties = new Properties();
    
    /**
     * Create a new instance for entities which use properties to track their
     * change-able configuration.
     * 
     * @param feedback the message logger (must not be null).
     * @param localizer the end user message localizer (must not be null).
     * @param initialProps the IndexedProperties object containing the initial
     * configuration values.
     */
    public ConfigurationManager(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IndexedProperties initialProps){
        if (feedback == null || localizer == null){
            throw new NullPointerException();
        }
        this.feedback = feedback;
        this.localizer = localizer;
        saveRawProperies(initialProps);
    }

    /**
     * Add the given configuration property and initialize it from the saved raw values.
     * A null argument is ignored.
     */
    public final synchronized void add(ConfigurationProperty cp){
        add(cp, true);
    }
    
    /**
     * Add the given configuration property.
     */
    public final synchronized void add(ConfigurationProperty cp, boolean initialize){
        if (cp == null){
            return;
        }
        String name = cp.getName();
        if (this.configurationProperties.containsKey(name)){
            // Adding the same equal property twice is a silent no-op; only a different object
            // under an existing name raises an assertion, and the first one stays registered.
            if (!cp.equals(this.configurationProperties.get(name))){
                com.dorratra.wilyassert.Assertion.wilyAssert("Attempt to add duplicate ConfigurationProperty for '" + name + "'");
            }
        }
        else {
            this.configurationProperties.put(name, cp);
        }
    	// The short-circuit order matters: the property is processed only when initialize is true,
    	// and it is logged and applied only when processing succeeded and the property is not
    	// fixed.
    	if(initialize 
            && processProperty(cp, this.rawProperties, true)
            && !cp.isFixed()){
            cp.setValueAndLog();
    	}
    }

    /**
     * Add the given configuration property set.
     */
    public final synchronized void add(ConfigurationPropertySet cps, boolean initialize){
        // A set already registered is ignored, so its members are not added or initialized a
        // second time.
        if (cps == null || configurationPropertySets.contains(cps)){
            return;
        }
        this.configurationPropertySets.add(cps);
        for (Iterator i = cps.iterator(); i.hasNext();){
        	// Members are added without initialization so that the whole set is validated together
        	// by processConfiguration rather than member by member.
        	add((ConfigurationProperty)i.next(), false);
        }
        if (initialize){
            processConfiguration(rawProperties, true);
        }
    }

    /**
     * Removes the given configuration property.
     * A null argument is ignored.
     */
    public final synchronized void remove(ConfigurationProperty cp){
        if (cp == null){
            return;
        }
        String name = cp.getName();
        this.configurationProperties.remove(name);
    }

    /**
     * Remove the given configuration property set.
     */
    public final synchronized void remove(ConfigurationPropertySet cps, boolean removeConfigurationProperties){
        if (cps == null){
            return;
        }
        this.configurationPropertySets.remove(cps);
        if (removeConfigurationProperties){
            for (Iterator i = cps.iterator(); i.hasNext();){
                remove((ConfigurationProperty)i.next());
            }
        }
    }

    /**
     * Change the default value for a property currently managed by this configurationManager.
     * If the property is not managed by this configurationManager, an assertion is raised
     * and the call is ignored.
     * 
     * @param name the name of the property whose default value is to change
     * @param newDefaultValue the new default value (can be null)
     */
    public final synchronized void setDefaultValue(String name, Object newDefaultValue){
    	ConfigurationProperty cp = (ConfigurationProperty)this.configurationProperties.get(name);
    	if (cp != null){
    		cp.setDefaultValue(newDefaultValue);
    	}
    	else {
    		Assertion.wilyAssert("setDefaultValue ignored: property '" + name + "' not found");
    	}
    }
    /**
     * Processes the given properties, possibly causing changes to ConfigurationProperty
     * objects associated with this instance.
     * 
     * For each property or set, the new value(s) are PROCESSED in the following steps:
     * 1) For ConfigurationProperty and ConfigurationPropertySet objects:
     *    a. Construct an object representing the new property value(s).
     *    b. Validate this object. Any properties which do not pass validation are
     *       rejected and ignored. A ConfigurationPropertySet which fails validation,
     *       or which contains a rejected property and rejects valid changes in that
     *       case, is ignored together with its members.
     * 2) PROPAGATION OF VALUES: Provide the validated properties to the external systems
     *    by setting the appropriate fields to the validated values (ie, ConfigurationProperty objects 
     *    have their values set, and ConfigurationPropertySet objects have their set() methods called).
     * 
     * @param newProps the Properties object containing the possibly-new values.
     */
    public final synchronized void onChange(IndexedProperties newProps){
        // Copies the new properties into a plain map so processing works on a snapshot separate
        // from the object the caller passed in.
        Map currentProps = new HashMap();// Maps name (String) -> value (Object)
        currentProps.putAll(newProps);
        processConfiguration(currentProps, false);
        // Raw values are saved only after processing, so properties added later are initialized
        // from the latest configuration even where some values were rejected.
        saveRawProperies(newProps);
    }
    
    // PRIVATE METHODS
    
    /**
     * Process the configuration for just the registered CPs.
     */
    private final void processConfiguration(Map newProps, boolean initialize){
        // Create copies of the known CPs and property sets, and then remove properties
        // and sets as they fail validation
    	Map candidateProperties = new HashMap(this.configurationProperties);
    	Set candidatePropertySets = new HashSet(this.configurationPropertySets);
        
        // Order matters: properties are validated first so that set processing can see which
        // members were rejected, and only the survivors are applied.
        Map rejectedProperties = processProperties(candidateProperties, newProps);
        processPropertySets(candidatePropertySets, candidateProperties, rejectedProperties);

        setProperties(candidateProperties);
        if (initialize){
        	// During initialization rejected properties still get a value by falling back to their
        	// defaults; on a hot change they keep their current values.
        	setPropertiesToDefault(rejectedProperties);
        }
        // Sets are applied after their member properties, so set() sees the new member values.
        setPropertySets(candidatePropertySets);
    }
    
    /**
     * Process the candidate CPs from the given map by validating them. Properties which
     * cannot be validated are removed from the map and added to the returned map.
     */
    private final Map processProperties(Map candidateProperties, Map newProps){
        HashMap result = new HashMap();
        // Candidates are removed through the iterator so the map can change safely while it is
        // being walked.
        for (Iterator i = candidateProperties.values().iterator(); i.hasNext();){
            ConfigurationProperty cp = (ConfigurationProperty)i.next();
            if(!processProperty(cp, newProps, false)){
                i.remove();
                result.put(cp.getName(), cp);
            }
        }
        return result;
    }
    
    private final boolean processProperty(ConfigurationProperty cp, Map newProps, boolean useDefaultOnError){
    	return cp.isIndexed() ? processIndexedProperty(cp, newProps, useDefaultOnError) : processSimpleProperty(cp, newProps, useDefaultOnError);
    }
    
    /**
     * Process a non-indexed (simple) property in the given map (of raw values) by converting
     * its "raw" value to the property's native attribute format, and then validating the
     * new native value.
     * 
     * @param cp the ConfigurationProperty representing the new property.
     * @param useDefaultOnError true if the module is starting and the default value should be used
     * for new values that are found to be problematic or missing.
     * @return true if the value is available and successfully converted and validated (and
     * possibly converted from the default value); false otherwise. If return value is true,
     * the new correct value is set in the ConfigurationProperty.
     */
    private final boolean processSimpleProperty(ConfigurationProperty cp, Map newProps, boolean useDefaultOnError){
        String name = cp.getName();
        String rawValue =  (String)newProps.get(name);
        boolean setToDefault = false;
        
        // An explicitly present key with a null value is still converted; only an absent key leads
        // to the default-reset check.
        if (newProps.containsKey(name)){
            try {
            	Object newValue = cp.convert(rawValue);
                if (newValue == null && !cp.isNullValid()){
                    if (!cp.isSilent()){
                        log(SeverityLevel.ERROR, cp, "Hot_Property_Invalid_Message", null, cp.toString(rawValue));
                    }
                }
                else {
                	// An unchanged value counts as success, so a set containing it is neither
                	// rejected nor re-validated because of it.
                	if(cp.isInitialized() && cp.valueEquals(newValue)){
                		// Property has not changed.  Return true to indicate that properties need not
                		// be rerun if this is a set.
                		return true;
                	}
                    // A property that was never initialized skips the hot/fixed check, since its
                    // first value is not a change.
                    if ((!cp.isInitialized() || isChangeAllowed(cp, newValue)) && isPropertyChangeValid(cp, newValue)){
                        // Changes were allowed and were in fact valid
                        cp.setNewValue(newValue);
                        return true;
                    }
                }
            }
            catch (IllegalArgumentException e){
                if (!cp.isSilent()){
                    log(SeverityLevel.ERROR, cp, "Hot_Property_Invalid_Message", e.getMessage(), cp.toString(rawValue));
                }
            }
            catch (NullPointerException e){
                if (!cp.isSilent()){
                    log(SeverityLevel.ERROR, cp, "Hot_Property_Invalid_Message", e.getMessage(), cp.toString(rawValue));
                }
            }
        }
        else {
            setToDefault = shouldSetToDefault(cp);
        }
        // Reached on conversion or validation failure too, where setToDefault is false, so only
        // startup (useDefaultOnError) can fall back to the default.
        return setNewValueToDefault(cp, useDefaultOnError, setToDefault);
    }
    
    /**
     * Process an indexed property, whose members are named "&lt;name&gt;.&lt;index&gt;" in the given
     * property map. The member values are converted, sorted by index and validated as a list.
     * If no member values are present, the property may be reset to its default value.
     * 
     * @param cp
     *            the ConfigurationProperty representing the new list, the new values of which are in the given
     *            property map.
     * @param useDefaultOnError
     *            true if the module is starting and the default value should be used for new values that are found to be
     *            problematic or missing.
     * @return true if the new list values (or the default value) were accepted and stored in the property via
     *         {@link ConfigurationProperty#setNewValue(Object)}; false otherwise.
     */
    private final boolean processIndexedProperty(ConfigurationProperty cp, Map newProps, boolean useDefaultOnError){
        // Members match "<name>." as a prefix, e.g. name "hosts" picks up "hosts.1" and "hosts.10"
        // but not "hostsX".
        String namePrefix = new StringBuffer(String.valueOf(cp.getName())).append(".").toString();
        int namePrefixLength = namePrefix.length();
        boolean propertyOK = true;
        boolean propertyValuesFound = false;
        boolean setToDefault = false;
        
        List indexedValues = new ArrayList();// Stores values of list property members prior to sorting by list index.
        for (Iterator i = newProps.keySet().iterator(); i.hasNext();){
            String propName = (String)i.next();
            if (propName.startsWith(namePrefix)){
                boolean valueOK = true;
                propertyValuesFound = true;
                String rawValue = (String)newProps.get(propName);
                int index = 0;
                try {
                    // An index that is not an integer, e.g. "hosts.a", invalidates the whole list,
                    // not just that member.
                    index = Integer.parseInt(propName.substring(namePrefixLength));
                }
                catch (NumberFormatException e){
                    valueOK = false;
                    propertyOK = false;
                    if (!cp.isSilent()){
                    	String msg = this.localizer.IStringLocalizer_getFormattedLocalizedString("Hot_Property_Invalid_Indexed_Property_Name_Message", propName, rawValue);
                        this.feedback.log(SeverityLevel.ERROR, msg);
                    }
                }
                if (valueOK){
                    try {
                    	Object newValue = cp.convert(rawValue);
                        if (newValue == null && !cp.isNullValid()){
                            propertyOK = false;
                            if (!cp.isSilent()){
                                log(SeverityLevel.ERROR, cp, propName, "Hot_Property_Invalid_Message", null, cp.toString(rawValue));
                            }
                        }
                        else {
                            indexedValues.add(new IndexedValue(index, newValue));
                        }
                    }
                    catch (NumberFormatException e){
                        propertyOK = false;
                        if (!cp.isSilent()){
                            log(SeverityLevel.ERROR, cp, propName, "Hot_Property_Invalid_Message", e.getMessage(), cp.toString(rawValue));
                        }
                    }
                    catch (IllegalArgumentException e){
                        propertyOK = false;
                        if (!cp.isSilent()){
                            log(SeverityLevel.ERROR, cp, propName, "Hot_Property_Invalid_Message", e.getMessage(), cp.toString(rawValue));
                        }
                    }
                    catch (NullPointerException e){
                        propertyOK = false;
                        if (!cp.isSilent()){
                            log(SeverityLevel.ERROR, cp, propName, "Hot_Property_Invalid_Message", e.getMessage(), cp.toString(rawValue));
                        }
                    }
                }
            }
        }
        if (propertyOK && propertyValuesFound){
            IndexedValue[] indexedValuesArray = (IndexedValue[])indexedValues.toArray(new IndexedValue[0]);
            // Values are ordered by numeric index rather than key order, so "x.10" follows "x.2";
            // gaps are closed and equal indexes both stay in the list.
            Sorter.sort(indexedValuesArray, new IndexedValueComparer());
            List newValues = new ArrayList(indexedValuesArray.length);
            for (int p = 0; p < indexedValuesArray.length; p++){
                newValues.add(indexedValuesArray[p].value);
            }
            // Reached only when members are present; with none, the property may be reset to its
            // default below.
            if ((!cp.isInitialized() || isChangeAllowed(cp, newValues)) && isPropertyChangeValid(cp, newValues)){
                // Changes were allowed and were in fact valid
                cp.setNewValue(newValues);
                return true;
            }
        }
        // The default is considered only when no member key was found at all, not when members
        // were present but invalid.
        if (!propertyValuesFound){
            setToDefault = shouldSetToDefault(cp);
        }
        return setNewValueToDefault(cp, useDefaultOnError, setToDefault);
    }
    
    /**
     * This hot-deployment configuration updates may cause property to be set to their default values. 
     * This method determines whether or not to use the default value for a particular property.
     * The property will be set to its default value if it is not yet initialized, or if its current
     * value is different than its default value and the change to the default setting is allowed.
     * 
     * @param cp the ConfigurationProperty in question.
     * @return true if the property's value is to be set to the property's default value.
     */
    private final boolean shouldSetToDefault(ConfigurationProperty cp){
        // Resetting is skipped when the current value already equals the default or a change is
        // not allowed; an uninitialized property always takes the default.
        if (cp.isInitialized() 
                && (cp.valueEquals(cp.getDefaultValue()) 
                    || !isChangeAllowed(cp, cp.getDefaultValue()))){
            return false;
        }
        return true;
    }
    
    /**
     * Set a property's value to its default value iff specified. This occurs either
     * at startup or when a property needs to be reset to its default value.
     * 
     * @param cp the ConfigurationProperty in question.
     * @param useDefaultOnError true if the module is starting.
     * @param setToDefault true if the property is to be reset to its default value.
     * @return true if the property already has its default value or was set to it; false otherwise.
     */
    private final boolean setNewValueToDefault(ConfigurationProperty cp, boolean useDefaultOnError, boolean setToDefault){
    	Object defaultValue = cp.getDefaultValue();
        // Already at the default counts as success so the containing set is not rejected.
        if(cp.isInitialized() && cp.valueEquals(defaultValue)){
        	// Property has not changed.  Return true to indicate that properties need not
        	// be rerun if this is a set.
        	return true;
        }
        // At startup an uninitialized property falls back to its default; at runtime only an
        // explicit reset request does, and the default must still validate.
        if ((!cp.isInitialized() && useDefaultOnError) || setToDefault){
            // Either the module is starting (and the default was never used)
            // or the module is running and the H-D mechanism determined that
            // the value needs to be reset to the property's default value.
            // See if the default value is valid.
            if (isPropertyChangeValid(cp, defaultValue)){
            	// Set the property to its default value.
                cp.setNewValueToDefault();
                return true;
            }
        }
        return false;
    }

    /**
     * Determines whether or not the given proposed value for a property is allowed and could be validated.
     * 
     * @param cp
     * @param newValue
     * @return true if the change is allowed and the new value is valid; false otherwise.
     */
    private final boolean isPropertyChangeValid(ConfigurationProperty cp, Object newValue){
    	boolean changeValid = false;
        // isChangeAllowed is checked again here because setNewValueToDefault calls this without a
        // prior check; for a not-hot or fixed property it logs a warning and returns false.
        if(isChangeAllowed(cp, newValue)){
        	String detail = null;
        	try{
        		changeValid = cp.validate(newValue);
        	}
        	catch (IllegalArgumentException e){
        		detail = e.getMessage();
        	}
        	catch (NullPointerException e){
        		detail = e.getMessage();
        	}
        	// A validator that returns false without throwing is logged with an empty detail.
        	if (!changeValid && !cp.isSilent()){
                log(SeverityLevel.ERROR, cp, "Hot_Property_Invalid_Message", detail == null ? "" : detail,  cp.toString(newValue));
            }
        }
        return changeValid;
    }
    
    /**
     * Determines whether or not the given change for a property is allowed as per the property's properties.
     * @param cp
     * @param newValue
     * @return true if the property is not yet initialized, or is hot and not fixed; false otherwise.
     */
    private final boolean isChangeAllowed(ConfigurationProperty cp, Object newValue){
        if (!cp.isInitialized()){
        	// Change of property's value always OK when setting since this is not a change but rather the first application
        	// of the value.
    		return true;
        }
    	// A fixed property refuses every change after initialization, even if it is also hot.
    	if (cp.isFixed()){
            if (!cp.isSilent()){
                log(SeverityLevel.WARN, cp, "Hot_Property_Fixed_Change_Attempt_Message", null, cp.toString(newValue));
            }
    	}
    	else {
    		if (cp.isHot()){
    			return true;
    		}
    		if (!cp.isSilent()){
    			log(SeverityLevel.WARN, cp, "Not_Hot_Property_Change_Attempt_Message", null, cp.toString(newValue));
    		}
    	}
        return false;
    }
    
    /**
     * Process current set of sets, possibly removing some from the given set.
     */
    private final void processPropertySets(Set candidatePropertySets, Map candidateProperties, Map rejectedProperties){
        for (Iterator i = candidatePropertySets.iterator(); i.hasNext();){
            ConfigurationPropertySet cps = (ConfigurationPropertySet)i.next();
            boolean setOK = true;
            boolean setAffected = false;
            // The inner loop stops at the first rejected member that triggers set rejection, so
            // the set is never removed twice.
            for (Iterator cpi = cps.iterator(); cpi.hasNext() && setOK;){
                ConfigurationProperty cp = (ConfigurationProperty)cpi.next();
                String propName = cp.getName();
                if (rejectedProperties.containsKey(propName)){
                	// If the set tolerates rejected members, the remaining valid changes still go
                	// ahead and the set is validated with them.
                	if (cps.rejectValidPropertyChangesWhenSetRejected()){
	                    setOK = false;
	                    i.remove();
	                    rejectSet(cps, SeverityLevel.WARN, "Hot_Property_Prop_Failed_Reject_Others", propName, candidateProperties, rejectedProperties);
                	}
                }
                else if (candidateProperties.containsKey(propName)){
                    setAffected = true;
                }
            }
            if (setOK){
                if (setAffected){
                    String detail = null;
                	boolean setValid = false;
                	// Only IllegalArgumentException is caught; any other exception from validate
                	// propagates out of onChange or add.
                	try{
	                    setValid = cps.validate();
                	}
                	catch (IllegalArgumentException e){
                		detail = e.getMessage();
                	}
                    if (!setValid){
                        i.remove();
                        String msgKey = StringUtils.isEmpty(detail) ? "Hot_Property_Set_Validate_Failed_No_Detail_Message" : "Hot_Property_Set_Validate_Failed_With_Detail_Message";
                        rejectSet(cps, SeverityLevel.ERROR, msgKey, detail, candidateProperties, rejectedProperties);
                    }
                }
                else {
                    // A set with no changed members is dropped, so set() is called only when at
                    // least one member is a candidate.
                    i.remove();// None of this set's properties are candidates, so don't set it
                }
            }
        }
    }
    
    /**
     * REJECT a property set from processing because of the given errMsg. Remove all of the set members
     * from the candidate properties map, add them to the rejected properties map and add a message
     * to the feedback log.
     * 
     * @param cps
     * @param errMsg
     */
    private final void rejectSet(ConfigurationPropertySet cps, SeverityLevel severity, String errMsg, String reason, Map candidateProperties, Map rejectedProperties){
        Iterator cpi = cps.iterator();
        int nIgnored = 0;
        StringBuffer ignoredNames = new StringBuffer();
        String sep = "";
        while (cpi.hasNext()){
            ConfigurationProperty cp = (ConfigurationProperty)cpi.next();
            String name = cp.getName();
            // Only members still pending are counted and listed, e.g. three members with one
            // already rejected gives "2" names, logged with the plural key.
            if (candidateProperties.remove(name) != null){
                nIgnored++;
                ignoredNames.append(sep);
                sep = ",";
                ignoredNames.append(name);
            }
            // Every member is marked rejected, so during initialization all of them fall back to
            // their defaults.
            rejectedProperties.put(cp.getName(), cp);
        }
        log(severity, errMsg, reason, nIgnored == 1 ? "Hot_Property_Singular" : "Hot_Property_Plural", ignoredNames.toString());
    }

    /**
     * Sets properties to their new values unless they have not changed.
     * 
     * @param candidateProperties the properties, whose new values are to be set, mapped by property 
     *        name (String) to the ConfigurationProperty object.
     */
    private final void setProperties(Map candidateProperties){
        for (Iterator i = candidateProperties.values().iterator(); i.hasNext();){
            ConfigurationProperty cp = (ConfigurationProperty)i.next();
            // Avoids re-applying and re-logging an unchanged value.
            if(cp.isInitialized() && cp.valueEquals(cp.getNewValue())){
            	// Property has not changed.
            	continue;
            }
            cp.setValueAndLog();
        }
    }

    /**
     * Sets the given properties to their default values. This is called
     * during initialization for properties whose values were rejected.
     */
    private final void setPropertiesToDefault(Map candidateProperties){
        for (Iterator i = candidateProperties.values().iterator(); i.hasNext();){
            ConfigurationProperty cp = (ConfigurationProperty)i.next();
            cp.setNewValueToDefault();
            cp.setValueAndLog();
        }
    }
    
    private final void setPropertySets(Set candidatePropertySets){
        for (Iterator i = candidatePropertySets.iterator(); i.hasNext();){
            ConfigurationPropertySet cps = (ConfigurationPropertySet)i.next();
            cps.set();
        }
    }

    /**
     * Save the current set of raw values associated with the given Properties
     * object. These values are used to initialize properties added later.
     * 
     * @param newProps the Properties object containing the raw values.
     */
    private final void saveRawProperies(Map newProps){
        // Locks the Properties object itself, since the constructor calls this outside any
        // instance lock.
        synchronized(this.rawProperties){
            this.rawProperties.clear();
            // A null argument just clears the saved values, leaving nothing for later properties
            // to initialize from.
            if (newProps != null){
                this.rawProperties.putAll(newProps);
            }
        }
    }


    private final void log(SeverityLevel level, ConfigurationProperty cp, String messageKey, String reason, String value){
        String msg = cp.formatLocalizedMessage(messageKey, StringUtils.isEmpty(reason) ? "" : reason, value);
        this.feedback.log(level, msg);
    }
    
    private final void log(SeverityLevel level, ConfigurationProperty cp, String propName, String messageKey, String reason, String value){
        String msg = cp.formatLocalizedMessage(propName, messageKey, StringUtils.isEmpty(reason) ? "" : reason, value);
        this.feedback.log(level, msg);
    }

    /**
     * @param level the SeverityLevel for the message.
     * @param messageKey the key used to obtain the localized message.
     * @param reason
     * @param propsKey
     * @param propNames
     */
    private final void log(SeverityLevel level, String messageKey, String reason, String propsKey, String propNames){
        String props = this.localizer.IStringLocalizer_getLocalizedString(propsKey);
        String msg = this.localizer.IStringLocalizer_getFormattedLocalizedString(messageKey, StringUtils.isEmpty(reason) ? "" : reason, props, propNames);
        this.feedback.log(level, msg);
    }
    
    /**
     * Simple class for storing the value of a list member prior to being sorted.
     */
    private class IndexedValue {
        public final int index;
        public final Object value;

        private IndexedValue(int index, Object value){
            this.index = index;
            this.value = value;
        }
    }
    
    /**
     * Simple IComparer for sorting IndexedValue objects by index.
     * 
     */
    private class IndexedValueComparer implements IComparer {
        /**
         * Orders by ascending index only; equal indexes compare as equal, and their relative order
         * depends on Sorter.
         */
        public boolean lessThan(Object obj1, Object obj2) {
            if (((IndexedValue)obj1).index < ((IndexedValue)obj2).index){
                return true;
            }
            return false;
        }
        
        public boolean equalTo(Object obj1, Object obj2) {
            if (((IndexedValue)obj1).index == ((IndexedValue)obj2).index){
                return true;
            }
            return false;
        }
    }
}
