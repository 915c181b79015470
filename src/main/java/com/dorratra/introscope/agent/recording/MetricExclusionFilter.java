/*
 * Excludes metric names that match any of a set of glob patterns. The raw pattern array is kept
 * for getFilter and equals, and the compiled Glob array is used by isOK.
 */
package com.dorratra.introscope.agent.recording;

import com.dorratra.util.Glob;

import java.util.ArrayList;

public class MetricExclusionFilter
{
	private final String[] fFilters;
	private final Glob[]   fGlobs;
	
	public MetricExclusionFilter(String[] filters)
	{
		// The caller's array is stored as is, and getFilter returns that same reference.
		fFilters = filters;
		ArrayList globs = new ArrayList();
		if (filters != null)
        {
            for (int i = 0; i < fFilters.length; i++)
            {
            	// Empty patterns are skipped, so {"", "a*"} compiles to one Glob. A null array
            	// gives no globs, so isOK then returns true for every name. Entries must not be
            	// null.
            	if (!(fFilters[i].length() == 0))
				globs.add(new Glob(fFilters[i]));
            }
        }
		fGlobs = (Glob[]) globs.toArray(new Glob[globs.size()]);
	}
	public String[] getFilter()
	{
		return fFilters;
	}
	/**
	 * Returns false when the metric name matches any exclusion pattern.
	 */
	public boolean isOK(String metricName)
	{
		return computeIsOK(metricName);
	}
	private boolean computeIsOK(String metricName)
	{
		for (int i = 0; i < fGlobs.length; i++)
		{
			if (fGlobs[i].matches(metricName))
				return false;
		}
		return true;
	}
	public boolean equals(Object objectToCompare)
	{
		if (objectToCompare != null && objectToCompare instanceof MetricExclusionFilter)
		{
			String[] filterClone = ((MetricExclusionFilter) objectToCompare).getFilter();
			// Two filters with null arrays are equal, and a null array is never equal to a
			// non-null one.
			if (fFilters == null || filterClone == null)
				return fFilters == filterClone;
			if (fFilters.length != filterClone.length) 
				return false;
			// Compares the raw strings in order, empty ones included, so {"a"} and {"a", ""} are
			// unequal even though both compile to the same single glob.
			for (int i = 0; i < fFilters.length; i++)
			{
				if (! fFilters[i].equals(filterClone[i]))
					return false;
			}
			return true;
		}
		return false;
	}
}
