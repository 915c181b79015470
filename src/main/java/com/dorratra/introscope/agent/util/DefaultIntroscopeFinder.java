/*
 * Finds the agent profile by handing each lookup to one compound finder, built once in the
 * constructor from three finders: a file finder, a system-resource finder and a directory finder
 * for IntroscopeAgent.profile under "wily". All three get the same search name.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.util.finder.CompoundResourceFinder;
import com.dorratra.util.finder.FileResourceFinder;
import com.dorratra.util.finder.IResourceFinder;
import com.dorratra.util.finder.IResourceFinderFeedback;
import com.dorratra.util.finder.SystemResourceResourceFinder;
import com.dorratra.util.finder.WilyDirectoryResourceFinder;
import com.dorratra.util.resource.IResource;

public class DefaultIntroscopeFinder implements IResourceFinder
{
	IResourceFinder fFinder;

	public DefaultIntroscopeFinder()
	{
		CompoundResourceFinder finder = new CompoundResourceFinder();
		String searchName = "Agent_Profile_Generic_Name";
		
		// The finders are added in this order; which result is used when several match is decided
		// by CompoundResourceFinder.
		finder.addResourceFinder(new FileResourceFinder("com.dorratra.introscope.agentProfile", searchName));
		finder.addResourceFinder(new SystemResourceResourceFinder("com.dorratra.introscope.agentResource",searchName));
		finder.addResourceFinder(new WilyDirectoryResourceFinder("wily", "IntroscopeAgent.profile", searchName));
	
		// Only the finished compound is kept, and findResource passes the caller's feedback to it
		// unchanged.
		fFinder = finder;
	}
	/* (non-Javadoc)
	 * @see com.dorratra.util.finder.IResourceFinder#IResourceFinder_findResource(com.dorratra.util.finder.IResourceFinderFeedback)
	 */
	public IResource IResourceFinder_findResource(IResourceFinderFeedback feedback)
	{
		return fFinder.IResourceFinder_findResource(feedback);
	}

}
