package com.dorratra.introscope.agent.stalls;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Singleton timer callback; features are spread over kNumSets locked sets so registration rarely
 * contends with sweeping.
 */
public class StallSweeper implements ITimestampedRunnable
{
	private List stallFeatureSets = new ArrayList();
	private boolean initialized = false;
	private int nextSlotValue = 0;
	private static StallSweeper sInstance = new StallSweeper();
	private static IRegisteredBehavior fRegisteredBehavior;
		
	/**
	 * Must match the loop bound in sweepStacks and the slot wrap in getNewSlotValue.
	 */
	static final int kNumSets = 30;
	
	private StallSweeper()
	{
		for (int i=0; i<kNumSets; i++)
		{
			stallFeatureSets.add(i,new HashSet());
		}				
	}

	boolean isInitialized()
	{
		return initialized;
	}

	void setInitialized()
	{
		initialized = true;
	}

	public static void initializeInstance(IAgent agent, long stallResolutionInMillis)
	{
		if (!sInstance.isInitialized())
		{
			// register for timer tick
			fRegisteredBehavior = agent.IAgent_getCommonHeartbeat().addBehavior(sInstance, "StallSweeper", true,
				stallResolutionInMillis, true);
			sInstance.setInitialized();
		}
		else
		{
			agent.IAgent_getModuleFeedback().error("StallSweeper already initialized");
		}
	}
	
	/**
	 * Updates the period of the registered heartbeat behavior, if one has been registered.
	 */
	public static void reInitializeInstance(IAgent agent, long stallResolutionInMillis)
	{
		if (fRegisteredBehavior != null)
		{
			fRegisteredBehavior.IRegisteredBehavior_setPeriod(stallResolutionInMillis);
		}
	}
	
	
	public static StallSweeper getInstance()
	{
		return sInstance;
	}

	/**
	 * ITimestampedRunnable callback
	 */
	public void ITimestampedRunnable_execute(long nowInMillis)
	{
		if (initialized)
		{
			sweepStacks(nowInMillis);
		}
	}

	/* 
	 * register a stack with our sweeper in its slot set so it gets checked
	 * on every sweep.  If already registered, does nothing.
 	 */
	public void register(StallFeature stallFeature)
	{
		Set slotSet;
		int slotValue = stallFeature.getSweeperSlotValue();
		slotSet = (Set) stallFeatureSets.get(slotValue);

		synchronized (slotSet)
		{				
			slotSet.add(stallFeature);
		}
	}
	
	/* 
	 * This goes through all our collections of stacks and checks if they are stalled,
	 * reporting a stall if needed.
 	 */
	public void sweepStacks(long nowInMillis)
	{
		
		Set copyOfStallFeatures = new HashSet();
		
		for (int i = 0; i < kNumSets; i++) 
		{
			// Check the items in this set
			
			copyOfStallFeatures.clear();
			Set featuresInList = (Set) stallFeatureSets.get(i);
			
			//copy out stall features to avoid deadlock scenario
			// scenario arises if thread 1 tries to push stall info and thread 2 tried to register stall feature
			// both threads could try to lock StallFeatureSet and the set of StallFeatures
			// but in an inconsistent way.
			// e.g. pushing locks featureset then stall feature, register locks stall feature then featureset
			synchronized (featuresInList)
			{
				// Checks run on a copy taken outside the set lock, so the feature's stack lock is
				// never taken while a set lock is held.
				copyOfStallFeatures.addAll(featuresInList);
			}
			
			for (Iterator stallFeatureIterator = copyOfStallFeatures.iterator(); stallFeatureIterator.hasNext();)
			{	
				StallFeature stallFeature = (StallFeature) stallFeatureIterator.next();
				// A feature deregistered after the copy may still get this one check.
				stallFeature.checkIfStalled(nowInMillis);
			}
		}
		copyOfStallFeatures = null;
	}		
	
	/* 
	 * removes a stack from our sweeper
 	 */
	public void deregister(StallFeature feature)
	{
		Set slotSet;
		int slotValue = feature.getSweeperSlotValue();
		slotSet = (Set) stallFeatureSets.get(slotValue);
  
		synchronized (slotSet)
		{
			slotSet.remove(feature);
		}
	}

	public static int getNewSlotValue()
	{
		int result;
		
		// Locks the singleton so concurrent constructors get distinct, evenly spread slots in
		// 0..29.
		synchronized(sInstance) 
		{	
			result = sInstance.nextSlotValue;
			sInstance.nextSlotValue++;		
			if (sInstance.nextSlotValue >= kNumSets)
			{
				sInstance.nextSlotValue = 0;
			}
        }				
		return result;
	}	

}
