package com.dorratra.introscope.agent.blamestackfeature;

/**
 * A class that wants to know when the feature list changed in a feature
 * administrator should implement this interface.
 */
public interface IFeatureChangeListener {
	/**
	 * Called with the administrator whose feature list has just changed.
	 */
	public void featureListChanged(IBlameStackFeatureAdministrator featureAdministrator);
}
