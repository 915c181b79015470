/*
 * Gives out a new BasicBlameStack on each request, built with the feature factories the
 * administrator lists at that moment; the policy is passed on but the stack does not keep it.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStackAllocator;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureAdministrator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;

public class BasicBlameStackAllocator extends BlameStackFeatureBlameStackAllocator implements IBlameStackAllocator {
	public BasicBlameStackAllocator(IBlameStackFeatureAdministrator featureAdministrator) {
		super(featureAdministrator);
	}
	
	public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy) {
		return new BasicBlameStack(policy, featureService.getFeatureFactories());
	}
}
