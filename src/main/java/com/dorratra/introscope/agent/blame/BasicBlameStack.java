/*
 * Blame stack that assigns blame from stack order alone: a snapshot names the top component, or
 * the one beneath it when the top itself asks. Feature factories and the optional event receiver
 * go to the superclass, and the snapshot policy argument is accepted but not stored. The
 * default-backend and boundary operations do nothing or return null or an empty snapshot.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.IEventReceiver;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;

import java.util.List;

public final class BasicBlameStack extends BlameStackFeatureBlameStack implements IBlameStack {
	
	public BasicBlameStack(BlameStackSnapshotPolicy snapshotPolicy, List featureFactories) {
		super(featureFactories);
	}
	
	public BasicBlameStack(BlameStackSnapshotPolicy snapshotPolicy, List featureFactories, IEventReceiver eventReceiver) {
		super(featureFactories, eventReceiver);
	}
	
	public BlameStackSnapshot IBlameStack_getSnapshot(String component) {
		synchronized (getLock()) {
			BlameStackSnapshot snap = BlameStackSnapshot.kEmptyBlameStackSnapshot;
		
			if (!IBlameStack_isEmpty()) {			
				// The entry at index getStackDepth() is read as the top of the stack.
				String lastComponent = getComponentAt(getStackDepth());
			 	// Example: with "A" under top "B", asking for "B" yields a snapshot of "A", while
			 	// asking for "X" yields a snapshot of "B"; when the asker is the top at depth 0,
			 	// nothing lies beneath it and the empty snapshot stays.
			 	if (lastComponent.equals(component)) {
			 		int i = this.getStackDepth() - 1;
			 		if (i >= 0) {
			 			snap = BlameStackSnapshot.getBlameStackSnapshot(getComponentAt(i));
			 		}
			 	} else {
			 		snap = BlameStackSnapshot.getBlameStackSnapshot(lastComponent);
			 	}		
			}
			return snap;
		}
	}

	/**
	 * Callers get null here, not an array, so they must handle null.
	 */
	public String[] getDefaultBackendData() {
		return null;
	}

	public void setDefaultBackendComponent(String componentToReplace,
			String backendComponent) {
	}

	public BlameStackSnapshot getDefaultBackendSnapshot() {
		return BlameStackSnapshot.kEmptyBlameStackSnapshot;
	}

	public void endBoundaryPopped(String component) {
	}

	public void frontBoundaryPopped(String component) {
	}

	public void addMapComponent(String component) {
	}
}
