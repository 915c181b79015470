package com.dorratra.util.properties.hot;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

/**
 * <P>Represents a configuration property, whose value can be set at runtime.</P>
 * 
 * <P><B><a name="hot">Hot</a></B></P>
 * 
 * <P>A ConfigurationProperty can be <i>hot</i>, that is, its value can be
 * changed at runtime.  A property whose value was fixed by a system property, or which
 * is not hot, ignores changes to its default value.</P>
 * 
 * <P><B>Property Validation</B></P>
 * <P>Subclasses can override validate to impose additional criteria to determine the 
 * validity of proposed new values.</P>
 * 
 * <P><B>Initialization</B></P>
 * <P>ConfigurationProperty defines an <i>initialized</i> property, which is set to true once 
 * {@link #getValue() getValue} returns a value that was assigned to the property (as opposed 
 * to the default value given when the ConfigurationProperty was built).
 * This attribute can be useful when ConfigurationProperty objects are included in a 
 * {@link ConfigurationPropertySet}, when a set of related properties must be considered as a group.</P>
 */
public class ConfigurationProperty {

	/**
	 * See {@link #getDefaultValue()}
	 */
	private final Object defaultValueLock = new Object();
	
	/**
	 * See {@link #getValue()}
	 */
	private final Object valueLock = new Object();
	
	/**
	 * See {@link #getDefaultValue()}
	 */
	private Object defaultValue;

	/**
	 * The localization key of the description of the property.
	 */
	private final String descriptionKey;
	
	/**
	 * A description of the function of the property.
	 */
	private final String description;
	
	/**
	 * See {@link #getFeedback}
	 */
	private final IModuleFeedbackChannel feedback;

	/**
	 * See {@link #isFixed()}
	 */
	private final boolean isFixed;
	
	/**
	 * See {@link #isHot()}
	 */
	private final boolean isHot;
	
	/**
	 * See {@link #isIndexed()}
	 */
	private final boolean isIndexed;
	
	/**
	 * See {@link #isInitialized()}
	 */
	private boolean initialized = false;
	
	/**
	 * See {@link #isNullValid()}
	 */
	private final boolean isNullValid;

	/**
	 * See {@link #getLocalizer()}.
	 */
	private final IStringLocalizer localizer;
	
	/**
	 * See {@link #getModule()}.
	 */
	private final Module module;
	
	/**
	 * See {@link #getName()}.
	 */
	private final String name;

	/**
	 * See {@link #getNewValue()}.
	 */
	private Object newValue;
	
	/**
	 * Indicates whether the <code>newValue</code> is simply the default value.
	 */
	private boolean newValueIsDefault;
	
	/**
	 * See {@link #getValue()}.
	 */
	private Object value;
	
	/**
	 * Indicates whether the current value of the property (which should equal <code>newValue</code>
	 * at any given time) is simply the default value.
	 */
	private boolean valueIsDefault;
		
	/**
	 * The localized units in which this property's values are taken.
	 */
	private final String units;

	/**
	 * The localization key of the units of this property.
	 */
	private final String unitsKey;

	/**
	 * This keeps track of which values are valid when the underlying value type is not
	 * capable of representing the range of valid values on its own.  Nominally it would be
	 * used to display to property editors (GUIs) the set of valid values, but in principle
	 * the strings could display values to be used or in terms meaningful to a human user.
	 * <p>
	 * This value is not intended to be used when the underlying value type (e.g., int, Integer)
	 * can represent the range of values of interest, or when arbitrary values are valid (such
	 * as arbitrary strings).
	 */
	private final String[] validValues;
	
	/////////////////////////
	// Constructors
	/////////////////////////
	
	/**
	 * Builds a hot, non-indexed ConfigurationProperty for which <code>null</code> is not a valid value.
	 * 
	 * @param name property name
	 * @param defaultValue the default value this property supports
	 * @param feedback how to display feedback to the user
	 * @param module the module supporting this property
	 * @param localizer supports localized text.
	 */
	public ConfigurationProperty(String name,
								Object defaultValue,
								IModuleFeedbackChannel feedback,
								Module module,
								IStringLocalizer localizer) {
		this(name,
			 defaultValue,
			 null,
			 "Hot_Property_Configuration_Property",
			 null,
			 true,
			 false,
			 feedback,
			 module,
			 localizer);
	}
	
	/**
	 * Builds a hot, non-indexed ConfigurationProperty for which <code>null</code> is not a valid value.
	 * 
	 * @param name property name
	 * @param defaultValue the default value this property supports
	 * @param descriptionKey how to describe the function of this property
	 * @param feedback how to display feedback to the user
	 * @param module the module supporting this property
	 * @param localizer supports localized text.
	 */
	public ConfigurationProperty(String name,
			 					Object defaultValue,
			 					String descriptionKey,
			 					IModuleFeedbackChannel feedback,
			 					Module module,
			 					IStringLocalizer localizer) {
		this(name,
				defaultValue,
				null,
				descriptionKey,
				null,
				true,
				false,
				feedback,
				module,
				localizer);
	}
	
	
	/**
	 * Builds a hot, non-indexed ConfigurationProperty for which <code>null</code> is not a valid value.
	 * 
	 * @param name property name
	 * @param defaultValue the default value this property supports
	 * @param descriptionKey how to describe the function of this property
	 * @param unitsKey how to describe the units used in this property's value
	 * @param feedback how to display feedback to the user
	 * @param module the module supporting this property
	 * @param localizer supports localized text.
	 */
	public ConfigurationProperty(String name,
								Object defaultValue,
								String descriptionKey,
								String unitsKey,
								IModuleFeedbackChannel feedback,
								Module module,
								IStringLocalizer localizer) {
		this(name,
			 defaultValue,
			 null,
			 descriptionKey,
			 unitsKey,
			 true,
			 false,
			 feedback,
			 module,
			 localizer);
	}
	
	
	/**
	 * Builds a non-indexed ConfigurationProperty.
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
	public ConfigurationProperty(String name,
								Object defaultValue,
								String descriptionKey,
								String unitsKey,
								boolean isHot,
								boolean isNullValid,
								IModuleFeedbackChannel feedback,
								Module module,
								IStringLocalizer localizer) {
		this(name,
				defaultValue,
				null,
				descriptionKey,
				unitsKey,
				isHot,
				isNullValid,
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
	 * @param isIndexed whether this <code>ConfigurationProperty</code> can be treated as a 
	 * value in an indexed collection, such as <i>names[0]</i>.
	 * @param feedback how to display feedback to the user
	 * @param module the module supporting this property
	 * @param localizer supports localized text.
	 */
	public ConfigurationProperty(String name,
								Object defaultValue,
								String descriptionKey,
								String unitsKey,
								boolean isHot,
								boolean isNullValid,
								boolean isIndexed,
								IModuleFeedbackChannel feedback,
								Module module,
								IStringLocalizer localizer) {
		this(name,
			defaultValue,
			null,
			descriptionKey,
			unitsKey,
			isHot,
			isNullValid,
			isIndexed,
			feedback,
			module,
			localizer);
	}
	
	/**
	 * Builds a non-indexed ConfigurationProperty whose possible values are derived from a constrained 
	 * set of strings, such as might be the case when the property's units are dimensionless but 
	 * the internal representation is an integer.
	 * 
	 * @param name property name
	 * @param defaultValue the default value this property supports
	 * @param validValues when other than <code>null</code>, the list of valid values
	 * @param descriptionKey how to describe the function of this property
	 * @param unitsKey how to describe the units used in this property's value
	 * @param isHot whether this property can have its value changed ad hoc
	 * @param isNullValid whether <code>null</code> is a valid value for this property
	 * @param feedback how to display feedback to the user
	 * @param module the module supporting this property
	 * @param localizer supports localized text.
	 */
	protected ConfigurationProperty(String name, 
			   Object defaultValue,
			   String[] validValues, 
			   String descriptionKey,
			   String unitsKey, 
			   boolean isHot, 
			   boolean isNullValid, 
			   IModuleFeedbackChannel feedback,
			   Module module,
			   IStringLocalizer localizer) {
		this(name,
				defaultValue,
				validValues,
				descriptionKey,
				unitsKey,
				isHot,
				isNullValid,
				false,
				feedback,
				module, localizer);
	}

	
	/**
	 * Builds a ConfigurationProperty whose possible values are derived from a constrained 
	 * set of strings, such as might be the case when the property's units are dimensionless but 
	 * the internal representation is an integer, or when they are enumerated string values.
	 * If a system property with the same name is set to a valid value, the property is fixed
	 * at that value.
	 * 
	 * @param name property name
	 * @param defaultValue the default value this property supports
	 * @param validValues when other than <code>null</code>, the program can use this to display 
	 * a list of valid values.
	 * @param descriptionKey how to describe the function of this property
	 * @param unitsKey how to describe the units used in this property's value
	 * @param isHot whether this property can have its value changed ad hoc
	 * @param isNullValid whether <code>null</code> is a valid value for this property
	 * @param isIndexed whether this <code>ConfigurationProperty</code> can be treated as a 
	 * value in an indexed collection, such as <i>names[0]</i>.
	 * @param feedback how to display feedback to the user
	 * @param module the module supporting this property
	 * @param localizer supports localized text.
	 */
	protected ConfigurationProperty(String name, 
									Object defaultValue,
									String[] validValues, 
									String descriptionKey,
									String unitsKey, 
									boolean isHot, 
									boolean isNullValid, 
									boolean isIndexed,
									IModuleFeedbackChannel feedback,
									Module module,
									IStringLocalizer localizer) {

		// Every field is assigned before the default is validated, because validateValue reads
		// isNullValid, the localizer, the description and the feedback channel, and toString reads
		// units.
		this.feedback = feedback;
		this.module = module;
		// The assertion runs before the localizer is first used, because the description lookup a
		// few lines below dereferences it.
		Assertion.wilyAssert(localizer != null,
				"Localizer is null");
		this.localizer = localizer;
		this.name = name;
		this.validValues = validValues;
		this.isNullValid = isNullValid;
		this.isIndexed = isIndexed;
		this.descriptionKey = descriptionKey;
		// An empty or null descriptionKey falls back to the generic key, so description is always
		// looked up. The {0} slot of every formatted message therefore has a value.
		this.description =
			localizer.IStringLocalizer_getLocalizedString(
				StringUtils.isEmpty(this.descriptionKey)
					? "Hot_Property_Configuration_Property"
					: this.descriptionKey);
		this.unitsKey = unitsKey;
		// Units stay empty rather than null when no key is given, so toString(String) never passes
		// null units to the formatter.
		this.units =
			StringUtils.isEmpty(this.unitsKey)
				? ""
				: this.localizer
					.IStringLocalizer_getLocalizedString(this.unitsKey);

		this.isHot = isHot;
		
		// This check runs inside the superclass constructor, so an overridden validate or toString
		// runs before the subclass constructor body. In EnumConfigurationProperty, an out-of-range
		// default index reaches toString here, before that constructor can reject it with its own
		// exception.
		validateValue(
			defaultValue,
			"Hot_Property_Invalid_Initial_Default_Message",
			true /* assert - if default is invalid something very wrong */);
				
		// Synchronize to avoid any chance in otherwise of the default value being
		// nominally observable as a null instead of whatever value the caller provided 
		// in the constructor.
		synchronized(defaultValueLock) {
			this.defaultValue = defaultValue;
		}

		// Check if property is fixed by system property
		String fixedValue = System.getProperty(this.name);
		boolean makeFixed = false;
		if (fixedValue != null) {
			Object cv = null;
			try {
                // convert may throw IllegalArgumentException or NullPointerException, and both are
                // caught below. A bad system property value only produces an error message; the
                // property stays unfixed with its default.
                cv = this.convert(fixedValue);
                // Case that value is OK
                if (validateValue(
                    cv,
                    "Hot_Property_Invalid_Fixed_Message",
                    false)) {                   
					
					if(!isSilent()) {
	                    // Inform the user we are setting it & make fixed
	                    feedback.info(module,
	                            formatLocalizedMessage(
	                                    "Hot_Property_Fixed_Set_Message",
	                                    null,
	                                    toString(cv)));
					}
                    
                    // makeFixed is set only after conversion and validation both succeed. An
                    // invalid fixed value leaves the property hot and at its default.
                    makeFixed = true;
                }
			} catch (IllegalArgumentException e) {
				if(!isSilent()) {
	                // Inform the user we are not setting it
	                feedback.error(module,
	                        formatLocalizedMessage(
	                                "Hot_Property_Invalid_Fixed_Message",
	                                e.getMessage(),
	                                toString(fixedValue)));
				}
			} catch (NullPointerException e) {
				if(!isSilent()) {
					// Inform the user we are not setting it
					feedback.error(module,
							formatLocalizedMessage(
									"Hot_Property_Invalid_Fixed_Message",
									e.getMessage(),
									toString(fixedValue)));
				}
			}
						

			// setValue runs while isFixed is still false. setValue does not read that flag, so the
			// order has no effect here, but the value is stored before the final field is
			// assigned.
			if(makeFixed) {
				// newValueIsDefault is false at this point, so the fixed value is recorded as a
				// non-default value. As a result, setDefaultValue will not overwrite it through
				// the valueIsDefault path.
				setValue(cv);
			}
		}
		
		// This is the only assignment of the final isFixed. Once it is true, setDefaultValue
		// ignores every later default change.
		isFixed = makeFixed;
	}

	/////////////////////////
	// Public and Package Methods
	/////////////////////////
	
	/**
	 * Converts string values to object forms suitable for setting.  Typically, this function is
	 * called to interpret the value recovered from the command line or from a configuration file.
	 * The predefined subclasses of <code>ConfigurationProperty</code> provide sensible 
	 * implementations of this function for intrinsic types and types provided in Java's basic
	 * library.
	 * 
	 * @param s
	 * 
	 * @return converted object.
	 * 
	 * @throws IllegalArgumentException if the object couldn't be built from s.
	 * @throws NullPointerException if s was <code>null</code> and a nonnull value is required.
	 * 
	 */
	public Object convert(String s) {
		// This version is expected to be overridden in subclasses, but provides a sensible default.
		return s;
	}

	/**
	 * Hook invoked whenever the value of this property is assigned.  This implementation
	 * does nothing; subclasses can override it.
	 * 
	 * @param value the new value for the property.
	 * 
	 * @throws IllegalArgumentException if value cannot be assigned to any instance of this property
	 * @throws NullPointerException if <code>value</code> is <code>null</code> and that is not
	 * a permitted value.
	 */
	public void set(Object value) {
		// Default does nothing.  Subclasses can, but don't have to, override and do special work here.
	}
	
	/**
	 * Returns a string representation of the given value, combined with the units of this
	 * <code>ConfigurationProperty</code> if any.
	 * 
	 * @param v the value to convert to a string, using the units of this <code>ConfigurationProperty</code> if any.
	 * 
	 * @return the value in the form of a string.
	 */
	public String toString(Object v) {
		// A null value uses the "null" format key, not the units format, so a null is never shown
		// with units attached.
		return
			(v == null)
				? toString((String)null)
				: toString(v.toString());
	}
	
	/**
	 * Returns whether the given value is valid for this ConfigurationProperty. 
	 * This implementation accepts every value.
	 * Subclasses can override validate in order to impose additional criteria
	 * to determine the validity of proposed new values.
	 * 
	 * @param value the value to validate, prior to assigning it to this ConfigurationProperty.
	 * This value might be null.
     * 
     * @return true if the value is valid for this property.
     * 
	 * @throws NullPointerException if value is <code>null</code> and this is not permitted.
     * @throws IllegalArgumentException to indicate that the value is illegal.  A message can be
     * provided to explain the reason why the value is illegal.
     */
    public boolean validate(Object value) {
		// Returning false here without throwing also rejects a value, but validateValue then has
		// no reason text to include in its message.
		return true;
	}

	/**
	 * Substitutes a set of message parameters in a standardized format for outputting messages.
	 * The string used from the localizer has its braces filled as follows:
	 * <ul>
	 * <li>{0} -- the developer-defined property <i>description</i>.</li>
	 * <li>{1} -- the property <i>name</i>.</li>
	 * <li>{2} -- the specific value.</li>
	 * <li>{3} -- the specific reason (or an empty string if there is none).</li>
	 * </ul>
	 * 
	 * @param messageKey key in localized text to base the message on, for use with localizer.
	 * @param reason specific reason to be included, if non-<code>null</code> and not empty.
	 * @param value the value the caller wishes to use.
	 * 
	 * @return details built from <code>messageKey</code>, suitable for displaying to the user.
	 */
	public final String formatLocalizedMessage(String messageKey,
												String reason,
												String value) {
		// The reason is passed as an empty string, never null, so the {3} placeholder always
		// resolves to text.
		return localizer.IStringLocalizer_getFormattedLocalizedString(
				messageKey,
				description,
				name,
				value,
				(StringUtils.isEmpty(reason)
					? ""
					: reason));
	}

	/**
	 * Substitutes a set of message parameters in a standardized format for outputting messages.
	 * The string used from the localizer has its braces filled as follows:
	 * <ul>
	 * <li>{0} -- the developer-defined property <i>description</i>.</li>
	 * <li>{1} -- the specific property name to report.</li>
	 * <li>{2} -- the specific value.</li>
	 * <li>{3} -- the specific reason (or an empty string if there is none).</li>
	 * </ul>
	 * 
	 * @param propName property name the caller wishes to use.
	 * @param messageKey key in localized text to base the message on, for use with localizer.
	 * @param reason specific reason to be included, if non-<code>null</code> and not empty.
	 * @param value the value the caller wishes to use.
	 * 
	 * @return details built from <code>messageKey</code>, suitable for displaying to the user.
	 */
	public final String formatLocalizedMessage(String propName,
			String messageKey,
			String reason,
			String value) {
		return localizer.IStringLocalizer_getFormattedLocalizedString(
				messageKey,
				description,
				propName,
				value,
				(StringUtils.isEmpty(reason)
						? ""
								: reason));
	}

	/**
	 * See {@link #defaultValue}.
	 * 
	 * @return the default value for this property.
	 */
	public final Object getDefaultValue() {
		// Reads take the same lock as setDefaultValue, so a concurrent reader sees either the old
		// default or the new one.
		synchronized (defaultValueLock) {
			return defaultValue;
		}
	}

	/**
	 * See {@link #feedback}
	 * 
	 * @return the object useful for displaying feedback to the user.
	 */
	public final IModuleFeedbackChannel getFeedback() {
		return feedback;
	}

	/**
	 * See {@link #localizer}
	 * 
	 * @return the service which provides localized text.
	 */
	public final IStringLocalizer getLocalizer() {
		return localizer;
	}

	/**
	 * See {@link #module}.
	 * 
	 * @return the module which owns this property.
	 */
	public final Module getModule() {
		return module;
	}
	
	/**
	 * See {@link #name}.
	 * 
	 * @return the name of the property.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * See {@link #newValue}
	 * 
	 * @return the new value being assigned.
	 */
	public final Object getNewValue() {
		// This is read without any lock. It is only meaningful to the thread that called
		// setNewValue or setNewValueToDefault.
		return newValue;
	}
	
	/**
	 * This keeps track of which values are valid when the underlying value type contains a 
	 * characteristic that itself cannot represent the range of valid values.  Nominally it would
	 * be used to display to property editors (GUIs) the set of valid values.
	 * <p>
	 * This value will typically be <code>null</code> when the underlying value type (e.g., int, Integer)
	 * can represent the range of values of interest, or when arbitrary values are valid (such
	 * as arbitrary strings).
	 * 
	 * @return set of valid values for this ConfigurationProperty, or <code>null</code> if there
	 * is no meaningful set of valid values <i>beyond</i> the range that can be represented by 
	 * the underlying value type.
	 */
	public final String[] getValidValues() {
		return validValues;
	}
	
	/**
	 * See {@link #value}
	 * 
	 * @return current value of this property, if any has been assigned.  Otherwise 
	 * {@link #getDefaultValue()}.
	 */
	public final Object getValue() {
		// The initialized check and the read of value happen under one lock, so the value returned
		// belongs to the same assignment as the flag.
		synchronized(valueLock) {
			if(isInitialized()) {
				return value;
			}
		}
		// The default is read outside valueLock, so a default change that happens concurrently can
		// still be observed here.
		return getDefaultValue();
	}
	
	/**
     * See {@link #isFixed}
     * 
     * @return whether the property was fixed by a system property of the same name.
     */
	public final boolean isFixed() {
	    return isFixed;
	}
	
	/**
	 * See {@link #isHot}
	 * 
	 * @return whether this ConfigurationProperty is hot/live and can have its value changed now.
	 */
	public final boolean isHot() {
	    return isHot;
	}


    /**
     * @return whether the property cannot provide any feedback such as message
     * logging or error logging, which is the case if the feedback object is null.
     */
    public final boolean isSilent() {
        // A null feedback channel makes every message path in this class skip output. Subclass
        // convert methods call getFeedback() directly, without this check.
        if (feedback == null) {
            return true;
        }
        return false;
    }
	
	/**
	 * See {@link #isIndexed()}.
	 * 
	 * @return true if this ConfigurationProperty can be treated as a value in an indexed 
	 * collection, such as <i>name[0]</i>.
	 */
	public boolean isIndexed() {
		return isIndexed;
	}

    /**
	 * See {@link #initialized}.
	 *
	 * @return whether the ConfigurationProperty has ever had its value set.
	 */
	public final boolean isInitialized() {
		synchronized(valueLock) {
			return initialized;
		}
	}


	/**
	 * See {@link #isNullValid}.
	 * 
	 * @return whether <code>null</code> is a valid value for this ConfigurationProperty.
	 */
	public final boolean isNullValid() {
	    return this.isNullValid;
	}
	
	/**
	 * Returns a string representation of this <code>ConfigurationProperty</code>'s value.
	 * 
	 * @return this <code>ConfigurationProperty</code>'s value in the form of a string.
	 */
	public final String toString() {
		Object v = getValue();
		return toString(v);
	}
	
	/////////////////////////
	// package-only methods
	/////////////////////////
	
	/**
	 * Sets the default value of this property.
	 * The default value of a property is what {@link #getValue()} returns when no other
	 * value for the property has yet been set.
	 * <p>
	 * This action has no effect if the property is fixed or not hot.<p>
	 * If the new default value is the same as the current default value, or is otherwise
	 * invalid, then this the method simply returns without effect.<br>
	 * If the property's value is currently the default value, then the property's value is
	 * also changed to match the default value.
	 * 
	 * @param newDefaultValue the value that {@link #getValue()} will return in the
	 * absence of any direct setting (or unsetting) of the property's value.
	 */
	/*package*/ final void setDefaultValue(Object newDefaultValue) {
		// Fixed and non-hot properties return before any lock is taken or any message is produced.
		if(isFixed()) {
			return;
		}
		if(!isHot()) {
			return;
		}

		synchronized (defaultValueLock) {
			// Two nulls, or two equal values, count as no change. In that case nothing is
			// validated or logged, and the current value is not refreshed.
			if(newDefaultValue != null
			   && newDefaultValue.equals(defaultValue)) {
				return;
			} else if(newDefaultValue == null
					  && defaultValue == null) {
				return;
			}
			// Validation runs while defaultValueLock is held, so an overridden validate must not
			// take that lock from another thread in a way that could deadlock.
			if(!validateValue(
					newDefaultValue,
					"Hot_Property_Invalid_New_Default_Message",
					false /* don't assert, just provide feedback */)) {
				return;
			}
			defaultValue = newDefaultValue;
		}		
		
		// Logged only after the default value lock has been released.
		if(!isSilent()) {
		    // This message is logged even when the current value is not the default, because the
		    // default itself has still changed.
		    feedback.log(
		            SeverityLevel.INFO,
		            module,
		            formatLocalizedMessage(
		                    "Hot_Property_Default_Reset_Message",
		                    null,
		                    (newDefaultValue == null
		                            ? ""
		                            : toString(newDefaultValue))));
		}
		
		synchronized(valueLock) {
			// The property follows the new default only when its current value came from the
			// default. A value that was explicitly set is kept.
			if(!valueIsDefault) {
				return;
			}
		}
		
		// If we reach this point, the "value" of the property is really the default
		// value, and changing that means changing the value of the property -- 
		// and since it's hot, it's ok.
		setNewValueToDefault();
		// newValue and newValueIsDefault are written without a lock between the two calls.
		// Concurrent callers of setDefaultValue or setNewValue can interleave here.
		setValueAndLog();
	}

	/**
	 * Records a new value, which is not the default value, to be assigned by 
	 * {@link #setValueAndLog()}.
	 * 
	 * @param value value to assign.
	 */
	/*package*/ final void setNewValue(Object value) {
		// The value is not validated here. Callers such as a property set are expected to have
		// validated it before calling setValueAndLog.
		this.newValue = value;
		this.newValueIsDefault = false;
	}
	
	/**
	 * Records the default value as the new value to be assigned by {@link #setValueAndLog()}.
	 */
	/*package*/ final void setNewValueToDefault() {
		// The default is captured now. A default change made after this call and before
		// setValueAndLog is not included.
		this.newValue = getDefaultValue();
		this.newValueIsDefault = true;	
	}

	/**
	 * Assigns the recorded new value to this property and logs the change.
	 * The new value is assumed to be valid (an invalid value might trigger
	 * a <code>ClassCastException</code>).
	 */
	/*package*/ final void setValueAndLog() {
		
		// Set property value before logging the following message to avoid weird effects in
		// which something external to hot configuration could view a property value it is about
		// to log a message about having the value set.
		setValue(newValue);
		
		// toString() logs the value as read back after setValue, which is the value just assigned,
		// shown with its units.
		if(!isSilent()) {
		    String logMessage = newValueIsDefault
		    					? "Hot_Property_Set_To_Default_Message"
		    					: "Hot_Property_Set_Message";
			// This overload takes no module, unlike the other feedback calls in this class.
			feedback.log(SeverityLevel.INFO,
					formatLocalizedMessage(
						logMessage,
						null,
						toString()));
		}
	}

	/**
	 * Converts value to string format combined with the units of this property.
	 * See {@link ConfigurationProperty#toString(Object)} for details.
	 * 
	 * @param valueAsString string rendition of the value, to be combined with the units.
	 * 
	 * @return formatted string
	 */
	/*package*/ final String toString(String valueAsString) {
		String formatValueKey =
			(valueAsString == null)
				? "null"
				: "Hot_Property_Value_Units";
		// The formatted text is trimmed so that an empty units string leaves no trailing space.
		return
			localizer.IStringLocalizer_getFormattedLocalizedString(
					formatValueKey,
					valueAsString,
					units).trim();
	}
	
	/**
	 * Compares the current value of this ConfigurationProperty with another value.
	 * 
	 * @param otherValue value to compare this value against.
	 * 
	 * @return true if equal.
	 */
	/*package*/ final boolean valueEquals(Object otherValue) {
		Object v = getValue();
		// Two nulls compare equal. Otherwise equality is decided by the current value's own equals
		// method.
		if(v == null) {
			if(otherValue == null) {
				return true;
			}
			return false;
		}
		return v.equals(otherValue);
	}
	
	/////////////////////////
	// Protected and Private Methods
	/////////////////////////
	
	/**
	 * Sets the value of this property to the argument <code>v</code>,
	 * assumed to have the same underlying type and to have been vetted by
	 * {@link #validateValue(Object, String, boolean)}.
	 * 
	 * @param v value to assign to this property.
	 * 
	 * @see #validateValue(Object, String, boolean)
	 */
	private final void setValue(Object v){		
		set(v);
		// value, valueIsDefault and initialized change together under one lock, so getValue never
		// sees initialized set with a stale value.
		synchronized( valueLock ) {
			value = v;
			valueIsDefault = newValueIsDefault;
			initialized = true;
		}
	}

	/**
	 * Used to validate candidate values, in the forms of objects, for {@link #defaultValue} and 
	 * {@link #value}.
	 * 
	 * @param value candidate new value.
	 * @param errMsgKey the key in localized text to base the error message on, if the value is invalid.
	 * @param assertIfInvalid whether to trigger an assertion failure if the value isn't valid.
	 * 
	 * @return whether the value was accepted.
	 */
	private final boolean validateValue(Object value,
										String errMsgKey,
										boolean assertIfInvalid) {
		// The null check below supplies the reason text, and a null is rejected whenever
		// isNullValid is false, whatever validate returns.
		boolean valueOK = false;
		String reason = null;
		if(value == null) {
			if(!isNullValid) {
				valueOK = false;
				reason = localizer.IStringLocalizer_getLocalizedString(
						"Hot_Property_Null_Is_Invalid");
			}
		}

		// Exceptions thrown by validate supply the reason for rejecting the value.
		try {
			// The base validate returns true even for null, so the isNullValid rule is applied
			// alongside its result.
			valueOK = validate(value) && (value != null || isNullValid);
		}   catch(IllegalArgumentException e) {
		    reason = e.getMessage();
		}   catch(NullPointerException e) {
		    reason = e.getMessage();
		}
		
		// When the property is silent, an invalid value is still rejected, but no message is
		// produced and the assertion is skipped even when assertIfInvalid is true.
		if(!valueOK
		   && !isSilent()) {
			String errMsg = formatLocalizedMessage(
						errMsgKey,
						reason,
						(value == null)
							? "null"
							: toString(value));
			feedback.error(module,
						   errMsg);
			if(assertIfInvalid) {
				Assertion.wilyAssert(errMsg);
			}
		}
		return valueOK;
	}
}
