package com.dorratra.introscope.agent.stalls;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blame.IBoundaryBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBoundaryBlameStackFeature;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * Mirrors the blame stack with a parallel array of stall entries; nextIndex is the depth, so
 * stackEntries[nextIndex - 1] is always the entry for the current top. All index state is read and
 * written under the blame stack's lock.
 */
public class StallFeature implements IBoundaryBlameStackFeature, IBlameStackFeature
{
	//per-stack-entry stall tracking and the stall threshold
	private StallFeatureStackEntry[] stackEntries;
	/**
	 * Number of live entries; slots at or above it are pooled objects kept for reuse.
	 */
	private int nextIndex;
	private final BlameStackFeatureBlameStack fStack;
	private final long stallThresholdInMillis;

	//front and back end data
	private int frontEndIndex = -1;
	private boolean haveForcedStallInFrontEnd;
	private int backEndIndex = -1;
	/**
	 * Fixed at construction; picks which of the sweeper's sets this feature lives in, so register
	 * and deregister must use the same value.
	 */
	private int sweeperSlotValue;
	private boolean haveForcedStallInBackEnd = false;

	public StallFeature(long stallThreshold, BlameStackFeatureBlameStack stallStack)
	{
		stallThresholdInMillis = stallThreshold;
		fStack = stallStack;
		// set initial stack size & create the entries up front
		stackEntries = new StallFeatureStackEntry[10];
		for (int i = 0; i < stackEntries.length; i++)
		{
			stackEntries[i] = new StallFeatureStackEntry(fStack, stallThreshold);
		}

		nextIndex = 0;
		// Slot values are handed out round-robin, e.g. the 31st feature created gets slot 0 again.
		sweeperSlotValue = StallSweeper.getNewSlotValue();
	}

	// returns the stack entry at the next location for this stack, initialized for the given entry.
	// if the array is full, its size is doubled and new objects are allocated
	// for all new slots in the array
	private StallFeatureStackEntry newStackEntryResizingIfNecessary(BlameStackFeatureStackEntry entry)
	{
		// Only grows, never shrinks: 10, 20, 40... Slots at or above nextIndex are filled with
		// fresh objects so init never sees null.
		if (nextIndex == stackEntries.length)
		{
			StallFeatureStackEntry [] newStackEntries = new StallFeatureStackEntry[stackEntries.length * 2];
				// copy the existing entries, then create new objects for everything not copied over
				System.arraycopy(stackEntries, 0, newStackEntries, 0, stackEntries.length);
				for (int i = nextIndex; i < newStackEntries.length; i++)
					newStackEntries[i] = new StallFeatureStackEntry(fStack, stallThresholdInMillis);
				stackEntries = newStackEntries;
		}
		StallFeatureStackEntry newStackEntry = stackEntries [nextIndex];
		// init clears the previous occupant's accumulators and snapshots so a reused slot cannot
		// undo another call's stall on pop.
		newStackEntry.init(entry);
		return newStackEntry;
	}
	
	public static IIntegerFluctuatingCounterDataAccumulator getAccumulator(String name)
	{
		try
		{
			IIntegerFluctuatingCounterDataAccumulator accumulator =
				AgentShim.getAgent().IAgent_getDataAccumulatorFactory()
					.safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(name);
			return accumulator;
		}
		catch (AgentNotAvailableException e)
		{
			// Returns null after reporting; callers dereference the result, so an unavailable
			// agent surfaces as a NullPointerException there.
			AgentShim.handleError("please, someone, tell me what this means", e);
		}
		return null;
	}
	//name will be the "default backend" name
	public static IIntegerFluctuatingCounterDataAccumulator getDefaultBackendAccumulator(String name)
	{
		try
		{
			IIntegerFluctuatingCounterDataAccumulator accumulator =
				AgentShim.getAgent().IAgent_getDataAccumulatorFactory()
					.safeGetBackendIntegerAggregatingFluctuatingCounterDataAccumulator(name);
			return accumulator;
		}
		catch (AgentNotAvailableException e)
		{
			AgentShim.handleError("please, someone, tell me what this means", e);
		}
		return null;
	}

	
	/**
	 * IBlameStackFeature method
	 * just before pushing entry
	 */
	public void onBeforePush(BlameStackFeatureStackEntry entry)
	{
		// Same lock as checkIfStalled, so the sweeper thread never sees nextIndex out of step with
		// the array.
		synchronized (getLock())
		{
			newStackEntryResizingIfNecessary(entry).push(entry.getComponent());
			nextIndex++;
		}
	}

	private Object getLock()
	{
		return fStack.getLock();
	}

	/**
	 * IBlameStackFeature method
	 */
	public void onAfterPop(BlameStackFeatureStackEntry poppedEntry,
			BlameStackFeatureStackEntry newTopEntry)
	{
		synchronized (getLock())
		{
			// Pops the mirror entry first so any stall counts it added are decremented before the
			// depth drops.
			StallFeatureStackEntry entryToPop = stackEntries [nextIndex - 1];
			entryToPop.pop();

			//if we were the forced stall back-end, reset it
			if (stackLocationIsBackEnd())
				haveForcedStallInBackEnd = false;

			//if we were the forced stall front-end, reset it
			if (stackLocationIsFrontEnd())
				haveForcedStallInFrontEnd = false;

			nextIndex--;
		}
	}

	/**
	 * Called from the sweeper thread; only the top entry is timed directly, and deeper boundary
	 * entries are charged from it at most once each.
	 */
	public void checkIfStalled(long now)
	{
		synchronized (getLock())
		{
			if (fStack.IBlameStack_isEmpty())
				return;

			// Safe only while the blame stack and nextIndex agree; an empty blame stack returns
			// above.
			StallFeatureStackEntry entry = stackEntries [nextIndex - 1];
			// check if the top element of the stack has stalled 
			boolean componentStalled = entry.checkIfStalled(now);

			// see if top stack entry has stalled & managed to start reporting it
			if ( componentStalled )
			{
				// find right stack entry to forcibly report the stall onto
				if ( stackLocationIsFrontEnd() )
				{
					// At the front end the top entry already counted itself in checkIfStalled, so
					// only the flag is set.
					haveForcedStallInFrontEnd = true;
				}
				else if ( stackLocationIsDeeperThanFrontEnd() && !haveForcedStallInFrontEnd )
				{
					// force the stall onto every entry on the stack that should be propagating the stall metric
					for (int i = 0; i < nextIndex; i++)
					{
						if (stackEntries[i] != null && stackEntries[i].shouldPropagateStallMetric())
						{
							stackEntries[i].forceStallWithoutEvent(BlameStackSnapshot.kEmptyBlameStackSnapshot);
						}
					}
					haveForcedStallInFrontEnd = true;
				}
				// in the non-forced case, the current (most recent) stack entry will be the backend - let it deal with it by itself
				if ( stackLocationIsBackEnd() )
				{
					haveForcedStallInBackEnd = true;
				}
				else if ( stackLocationIsDeeperThanBackEnd() && !haveForcedStallInBackEnd )
				{
					// The back end gets a snapshot taken for its own component name, so the stall
					// is charged to that back end.
					StallFeatureStackEntry backendEntry = stackEntries[backEndIndex];
					backendEntry.forceStallWithoutEvent(fStack.IBlameStack_getSnapshot(backendEntry.getComponent()));
					haveForcedStallInBackEnd = true;
				}
			}
			else
			{
				// The top has not stalled, but a boundary below it may have on its own; its
				// checkIfStalled reports it, and the flag stops the forced path from counting it
				// again.
				if (stackLocationIsDeeperThanBackEnd() && stackEntries[backEndIndex].checkIfStalled(now))
					haveForcedStallInBackEnd = true;
				if (stackLocationIsDeeperThanFrontEnd() && stackEntries[frontEndIndex].checkIfStalled(now))
					haveForcedStallInFrontEnd = true;
			}
		}
	}
	
	private boolean stackLocationIsFrontEnd()
	{
		return hasFrontEndBeenSet() && nextIndex - 1 == frontEndIndex;
	}

	private boolean stackLocationIsDeeperThanBackEnd()
	{
		return hasBackendBeentSet() && nextIndex - 1 > backEndIndex;
	}

	private boolean stackLocationIsBackEnd()
	{
		return hasBackendBeentSet() && nextIndex - 1 == backEndIndex;
	}

	private boolean hasBackendBeentSet()
	{
		return backEndIndex != -1;
	}

	private boolean stackLocationIsDeeperThanFrontEnd()
	{
		return hasFrontEndBeenSet() && nextIndex - 1 > frontEndIndex;
	}

	private boolean hasFrontEndBeenSet()
	{
		return frontEndIndex != -1;
	}

	/**
	 * Resets boundaries and depth and leaves the sweeper; reset() registers it again.
	 */
	public void tearDown()
	{
		haveForcedStallInFrontEnd = false;
		haveForcedStallInBackEnd = false;
		nextIndex = 0;
		frontEndIndex= -1;
		backEndIndex = -1;
		StallSweeper.getInstance().deregister(this);
	}

	/**
	 * IBoundaryBlameStackFeature setFrontBoundary()
	 * marks the current top of the stack as the front end.
	 * @param component the front end component (unused)
	 */
	public void setFrontBoundary(String component)
	{
		synchronized (getLock())
		{
			// Must be called right after the front-end push; with an empty stack this would index
			// -1.
			frontEndIndex = nextIndex - 1;
			if (stackEntries[frontEndIndex] != null)
				stackEntries[frontEndIndex].setPropagateStallMetric(true);
		}
	}

	/**
	 * IBoundaryBlameStackFeature setEndBoundary()
	 * @param component the back end component name
	 */
	public void setEndBoundary(String component)
	{
		synchronized (getLock())
		{
			backEndIndex = nextIndex - 1;
			stackEntries [nextIndex-1].setBackend(component);
		}
	}

	/**
	 * IBlameStackFeature reset()
	 */
	public void reset()
	{
		StallSweeper.getInstance().register(this);
	}

	int getSweeperSlotValue()
	{
		return sweeperSlotValue;
	}

	/**
	 * IBlameStackFeature setComponentMetricPropagateFlag()
	 * bit 1 of the flag enables stall metric propagation for the top entry
	 */
	public void setComponentMetricPropagateFlag(String component, int flag)
	{
		// Only bit 0 (value 1) is tested; e.g. a flag of 3 enables propagation and 2 disables it.
		if ((flag & IBoundaryBlameStack.kMetricPropagateStall) != 0)
			stackEntries[nextIndex-1].setPropagateStallMetric(true);
		else
			stackEntries[nextIndex-1].setPropagateStallMetric(false);
	}
}
