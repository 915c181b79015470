package com.dorratra.introscope.agent.blamestackfeature;

import java.util.Collections;
import java.util.List;

/**
 * This class represents an administrator with no active features.
 * This is a convenience functionality to provide and use a null administrator.
 */
public class NullBlameStackFeatureAdministrator implements IBlameStackFeatureAdministrator {
	/**
	 * Shared single instance; the private constructor keeps it the only one.
	 */
	public static final NullBlameStackFeatureAdministrator INSTANCE = 
		new NullBlameStackFeatureAdministrator();
	
	/**
	 * Creates a new NullBlameStackFeatureAdministrator object.
	 */
	private NullBlameStackFeatureAdministrator() {
		// nothing
	}
	
	/**
	 * This method does nothing.
	 */
	public void addFeatureFactory(IBlameStackFeatureFactory featureFactory) {
		// nothing
	}
	
	/**
	 * This method does nothing.
	 */
	public void removeFeatureFactory(IBlameStackFeatureFactory featureFactory) {
		// nothing
	}
	
	/**
	 * This method always returns Collections.EMPTY_LIST.
	 */
	public List getFeatureFactories() {
		// Immutable, so callers must not try to add to the returned list.
		return Collections.EMPTY_LIST;
	}
	
	/**
	 * This method does nothing.
	 */
	public void addFeatureChangeListener(IFeatureChangeListener listener) {
	}
}
