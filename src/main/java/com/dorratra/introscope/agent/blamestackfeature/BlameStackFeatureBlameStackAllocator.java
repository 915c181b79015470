/*
 * Hands out blame stacks built from the feature factories the administrator holds at allocation
 * time, each wrapped in a DuplicateHandlingBlameStack. It also forwards feature-list change
 * notices to a single registered allocator listener, so that the listener can react to the change.
 */
package com.dorratra.introscope.agent.blamestackfeature;

import com.dorratra.introscope.agent.blame.DuplicateHandlingBlameStack;
import com.dorratra.introscope.agent.blame.IAllocatorChangeListener;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IBlameStackAllocator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;
import com.dorratra.wilyassert.Assertion;

public class BlameStackFeatureBlameStackAllocator implements
        IBlameStackAllocator, IFeatureChangeListener {
    protected IBlameStackFeatureAdministrator featureService;
    private IAllocatorChangeListener listener;
    
    public BlameStackFeatureBlameStackAllocator(IBlameStackFeatureAdministrator featureService){
      this.featureService = featureService;
      this.listener = null;
    }

    /**
     * The snapshot policy is not used. Every call builds a new stack from the current factory
     * list.
     */
    public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy) {
        IBlameStack blameStack = new DuplicateHandlingBlameStack (new BlameStackFeatureBlameStack(featureService.
            getFeatureFactories()));
        return blameStack;
    }

    /**
     * Only one listener is supported; registering a second one fails the assertion and then
     * replaces the first.
     */
    public void addAllocatorChangeListener(IAllocatorChangeListener listener) {

        synchronized (this) {
            if (this.listener != null) {
                Assertion.wilyFail("Error: only one listener currently supported");
            }

            this.listener = listener;
        }
    }

    /**
     * The administrator argument is ignored. The listener is only told that this allocator
     * changed, and nothing happens when no listener is registered.
     */
    public void featureListChanged(IBlameStackFeatureAdministrator featureService) 
	{
      synchronized (this) 
	  {
	   
		if(listener!=null)
		{
        	listener.allocatorChanged(this);
		}
		
     }
	}
}
