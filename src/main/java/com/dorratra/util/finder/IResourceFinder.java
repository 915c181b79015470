package com.dorratra.util.finder;

import com.dorratra.util.resource.IResource;

/**
 * Finds a resource, reporting its search to the feedback; returns null if it finds none.
 */
public interface IResourceFinder
{
	/**
	 * A CompoundResourceFinder treats null as not found and asks its next finder.
	 */
	public IResource IResourceFinder_findResource( IResourceFinderFeedback feedback );
}
