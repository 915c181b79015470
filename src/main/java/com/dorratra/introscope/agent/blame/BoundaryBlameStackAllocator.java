/*
 * Each call builds a BoundaryBlameStack with the administrator's current feature factories and
 * wraps it in a DuplicateHandlingBlameStack, which callers receive; the policy is ignored. The
 * stack takes the calling thread's boundary helper at construction.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStackAllocator;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureAdministrator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;

public class BoundaryBlameStackAllocator extends BlameStackFeatureBlameStackAllocator implements IBlameStackAllocator {
	public BoundaryBlameStackAllocator(IBlameStackFeatureAdministrator featureService) {
		super(featureService);
	}
	
	public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy) {
		IBlameStack blameStack = new DuplicateHandlingBlameStack(new BoundaryBlameStack(featureService.getFeatureFactories()));
		return blameStack;
	}	

}
