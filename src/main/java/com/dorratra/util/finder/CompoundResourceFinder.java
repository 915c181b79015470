package com.dorratra.util.finder;

import com.dorratra.util.resource.IResource;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks its finders in the order they were added; the first resource found is the result, and the
 * finders after it are not asked.
 */
public class CompoundResourceFinder
implements IResourceFinder
{
	private final List fFinders = new ArrayList();

	public synchronized void addResourceFinder( final IResourceFinder finder )
	{
		// Finders are asked in the order they were added.
		fFinders.add( finder );
	}

	/**
	 * Synchronized with addResourceFinder, so the whole search holds the lock. Returns null when
	 * no finder finds a resource or none was added.
	 */
	public synchronized IResource IResourceFinder_findResource( final IResourceFinderFeedback feedback )
	{
		for ( int i = 0; i < fFinders.size(); i++ )
		{
			IResource result = ( (IResourceFinder) fFinders.get( i ) ).IResourceFinder_findResource( feedback );
			if ( result != null )
			{
				return result;
			}
		}
		return null;
	}
}
