package com.dorratra.util.properties.hot;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <P>
 * A set of related properties whose joint validity can be evaluated by application needs and
 * collectively set by the application.  The set is used as follows:<br> 
 * <ol> 
 * <li>An application builds the property set and adds component properties.</li>
 * <li>The application checks the validity of the set (and it causes each member property is validated).</li>
 * <li>The application causes each property to be set.</li>
 * </ol>
 * New constraints, such as inter-dependencies on other member properties, can now be tested
 * and reported.</P>
 */
public abstract class ConfigurationPropertySet {

	/*
	 * A map whose keys are the property names and whose values are the 
	 * ConfigurationProperty objects.
	 */
	private final Map configurationProperties;
	
	/**
	 * This flag is only stored and reported by this class. Enforcing it is left to whoever applies
	 * the set.
	 */
	private final boolean rejectValidChangesWhenSetRejected;
	
	////////////////////
	// Constructors
	/////////////////
	
	/**
	 * Builds an empty property set, in which {@link #rejectValidPropertyChangesWhenSetRejected()}
	 * returns <code>true</code>.
	 */
	public ConfigurationPropertySet() {
		// The no-argument constructor picks the stricter policy, so valid member changes are
		// discarded when the set as a whole fails.
		this(true);
	}
	
	/**
	 * Builds an empty property set.
	 * 
	 * @param rejectValidChangesWhenSetRejected whether property set rejects valid new values for 
	 * a property or sets the new value even if it's valid.
	 * See {@link #rejectValidPropertyChangesWhenSetRejected()} for details.
	 */
	public ConfigurationPropertySet(boolean rejectValidChangesWhenSetRejected) {
		// The map is a plain HashMap with no synchronization, so add, remove and iteration must
		// not run concurrently.
		configurationProperties = new HashMap();
		this.rejectValidChangesWhenSetRejected = rejectValidChangesWhenSetRejected;
	}
	
	////////////////////
	// Public Methods
	/////////////////
	
	/**
	 * Adds a ConfigurationProperty. If there is already a property with the same name, 
	 * this property will not override the prior one.
	 * 
	 * @param cp
	 */
	public final void add(ConfigurationProperty cp) {
		if(cp == null) {
			return;
		}
		// The first property added under a name wins. A later property with the same name is
		// silently ignored.
		if(configurationProperties.containsKey(cp.getName())) {
			// Don't replace
			return;
		}
		configurationProperties.put(cp.getName(), cp);
	}
	
	/**
	 * Removes a ConfigurationProperty. 
	 * 
	 * @param cp reference to the configuration.
	 */
	public final void remove(ConfigurationProperty cp) {
		if(cp == null) {
			return;
		}
		// Removal is by name. The property removed may be a different instance that shares that
		// name.
		configurationProperties.remove(cp.getName());
	}
	
	/**
	 * Returns specific property managed by this ConfigurationPropertySet. 
	 * 
	 * @param name name of the property
	 * 
	 * @return the configuration property, or <code>null</code> if it isn't managed by this
	 * ConfigurationPropertySet.
	 */
	public final ConfigurationProperty getConfigurationProperty(String name) {
		return (ConfigurationProperty)configurationProperties.get(name);
	}
	
	/**
	 * Returns an iterator over all ConfigurationProperty objects managed by this 
	 * ConfigurationPropertySet. 
	 * 
	 * @return iterator over each ConfigurationProperty.
	 */
	public final Iterator iterator() {
		// This iterator reads the live map, so adding or removing properties during iteration
		// fails fast. Iteration order is not defined.
		return configurationProperties.values().iterator();
	}
	
	/**
	 * Validates the set of properties.  Specifically, this method should check whether the overall
	 * set of properties (managed by this object), is itself mutually consistent.  The default
	 * implementation simply returns, indicating success.
	 * 
	 * @return true if the set of properties is valid.
	 */
	public boolean validate() {
		return true;
	}
	
	/**
	 * Indicate to the property set that it should now assign the new values for the properties 
	 * under its control.
	 * <p>
	 * This implementation simply returns. Subclasses must override this if they have anything 
	 * further to do when the property set is actually set.
	 *
	 */
	public void set() {
		// Default does nothing.  Subclasses must extend as necessary.
	}
	
	/**
	 * Indicates whether valid new values of member properties should also be rejected when the
	 * set as a whole fails its consistency check.
	 * 
	 * @return true if valid member property changes are rejected along with the set, false if
	 * they are still applied.
	 */
	public boolean rejectValidPropertyChangesWhenSetRejected() { 
		return rejectValidChangesWhenSetRejected;
	}

}
