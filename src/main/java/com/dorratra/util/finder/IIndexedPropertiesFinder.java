package com.dorratra.util.finder;

import com.dorratra.util.properties.IndexedProperties;

/**
 * Finds a set of properties, reporting its search to the feedback; returns null if it finds none.
 */
public interface IIndexedPropertiesFinder
{
	/**
	 * Callers must handle null; no checked exception is declared for a failed search.
	 */
	public IndexedProperties IIndexedPropertiesFinder_findProperties( IIndexedPropertiesFinderFeedback feedback );
}
