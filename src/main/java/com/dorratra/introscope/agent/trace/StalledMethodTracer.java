package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public final class StalledMethodTracer extends ABundledTracerFactory
{
	/**
	 * The re-entrancy level of this Tracer.
	 */
	private final ReentrancyLevel fReentrancyLevel;
	
	/**
	 * Shared by every StalledMethodTracer; it stays null until the first constructor runs
	 * initialize, so the heartbeat behavior and debug_evaluateMethodsForStall assume at least one
	 * tracer has been built.
	 */
	static StalledMethodTracerHashSet sCurrentInstances;
	
	/**
	 * The number of ms that a method can be in execution before it flags a
	 * stalled method.
	 */
	final int fThresholdInMillis;
	
	/**
	 * cached logic for accumulating data.
	 */
	private IIntegerFluctuatingCounterDataAccumulator fCachedAccumulator;
	
	/**
	 * On the first entry to this tracer, we perform all kinds of interesting
	 * initialization functions. Note that we could do this in the class
	 * initializer, except we need to have an agent objects for scheduling
	 * behaviors.
	 * @param agent the agent in use.
	 */
	private static synchronized void initialize(IAgent agent)
	{
		// first time around.
		if (sCurrentInstances == null)
		{
			// The null check and this assignment run under the class lock, so only one set and one
			// heartbeat behavior are ever created, however many tracers are constructed
			// concurrently.
			sCurrentInstances = new StalledMethodTracerHashSet();
			
			// schedule the method rate evaluations every 7.5 seconds
			agent.IAgent_getCommonHeartbeat().addBehavior(new StalledMethodsHeartbeatBehavior(), "Stalled Method Evaluation", true, 7500L, false);			
		}
	}
	
	/**
	 * Each probe gets its own factory, but all factories share the static instance set and the
	 * single heartbeat that scans it.
	 */
	public StalledMethodTracer
	(
		IAgent 				agent,
		AttributeListing	parameters,
		ProbeIdentification	probe,
		Object 				sampleTracedObject
	)
	{
		super(agent, parameters, probe, sampleTracedObject);
		
		initialize(agent);
		
		fReentrancyLevel = super.calculateReentrancyLevel(ReentrancyLevel.kNone);
		
		// With the -1 default and no "threshold" parameter, the threshold time is one ms before
		// the start time, so any invocation still running at a scan gets counted.
		this.fThresholdInMillis = super.getIntegerParameter("threshold", -1);
		
		Assertion.wilyAssert(false);
	}
	
	/**
	 * No way to ever 'shut off' this tracer.
	 */
	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}
	
	/**
	 * With caching the accumulator is created once per factory and reused; without it, one is
	 * looked up by the parameterized name on every call. The lazy assignment is unsynchronized, so
	 * two racing scans may both create it.
	 */
	final IIntegerFluctuatingCounterDataAccumulator getDataAccumulator(InvocationData data)
	{
		if (super.canUseCaching())
		{
			if (fCachedAccumulator == null)				
			{
				fCachedAccumulator = createDataAccumulator(getFormattedName());						
			}
			return fCachedAccumulator;
		}
		else
		{			
			return createDataAccumulator(formatParameterizedName(data));	
		}
	}
	
	/**
	 * Helper function to create the data accumulator
	 * 
	 * @param metricName the name of the metric
	 * @return the data accumulator for the metric
	 */
	private final IIntegerFluctuatingCounterDataAccumulator createDataAccumulator(String metricName)
	{		
		return super.getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricName);		
	}	
	
	/**
	 * Each invocation gets its own instance, which places itself into the
	 * lookup table.
	 */
	public final ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data)
	{
		// A new instance is allocated on every call; nothing is pooled, because the instance is
		// the key stored in the shared set while it runs.
		return new StalledMethodTracerInstance(tracerIndex, data);		
	}
	
	/**
	 * Note; that, right now, we never put instances back into the pool.
	 */
	public final void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer)
	{
		// nothing really to do.
		
	}	
	
    /**
     * Returns the {@link ReentrancyLevel} that has been calculated for this Tracer.
     * @return {@link ReentrancyLevel} value that has been assigned to this Tracer's {@link ITracerFactory}.
     */
    public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return fReentrancyLevel;
    }
	
	/**
	 * Per-instance data for the stalled method tracer. The reason this is a separate
	 * class is that we need to associate data with instances. In theory, we could
	 * keep a side-table. That, however, is wildly inefficient. If we should decide to
	 * extend this tracer that way, at least some of the lookup functionality in 
	 * {@link StalledMethodTracerHashSet} should be extracted to a class that
	 * can associate this kind of data with a given instance.
	 */
	private final class StalledMethodTracerInstance implements ITracer
	{
		/**
		 * Pointer for connecting to the chain in the {@link StalledMethodTracerHashSet}.
		 */
		StalledMethodTracerInstance fNext;

		/**
		 * The data block for this invocation.
		 */
		private final InvocationData fData;
		
		/**
		 * For optimization purposes, we store the hashcode.
		 */
		private final int fHashCode;
		
		/**
		 * Used to indicate whether or not we have finished the trace.
		 */
		private boolean fHasFinished;
		
		/**
		 * If policy says we should be counting this as a stalled method, we keep
		 * track of the data accumulator for when it's done.
		 */
		private IIntegerFluctuatingCounterDataAccumulator fAccumulator;
		
		/**
		 * Officially says we've been marked as a stall.
		 */
		private boolean fCountedAsStalledMethod;
		
		/**
		 * The moment in time when we'll consider a method stalled.
		 */
		private long fThresholdTime;
		
		/**
		 * Constructs this tracer instance, and caches the hash code.
		 * @param tracerIndex Ignored.
		 * @param data the invocation data for this instance.
		 */
		public StalledMethodTracerInstance(int tracerIndex, InvocationData data)
		{
			fData = data;
			// The hash is computed once so add, remove and contains always pick the same lock and
			// bucket for this instance.
			fHashCode = calculateHashCode();
		}
		
		/**
		 * @return an integer hash code for the instance.
		 * 
		 * The base object's hash code is mixed with shifted copies of itself so
		 * that both the lock index and the table index spread well; there is no
		 * formal logic behind this mix, so caveat emptor.
		 */
		private int calculateHashCode()
		{
			// This is the identity-based Object.hashCode, not an override, so equal-looking
			// instances still hash independently.
			int h = super.hashCode();
			// (h << 7) - h is h * 127; adding the high bits shifted down by 9 and 17 feeds them
			// into the low bits used by both masks. For example, h = 1 gives 127.
			return ((h << 7) - h + (h >>> 9) + (h >>> 17));
		}
		
		@Override
		public int hashCode()
		{
			return fHashCode;
		}
		
		/**
		 * @return the 'lock' object for synchronization on booleans.
		 */
		private Object getInstanceLock()
		{
			// The instance itself is the monitor, so finishTrace and evaluateForStall exclude each
			// other only per instance, never across instances.
			return this;
		}
		
		/**
		 * Resets the tracer state, then adds it to the {@link StalledMethodTracerHashSet}
		 */
		public void ITracer_startTrace(int tracerIndex, InvocationData data)
		{
			// The deadline is the absolute wall-clock time: a start at 10,000 ms with a 5,000 ms
			// threshold gives 15,000. The fields below are reset because the same instance object
			// could start again.
			fThresholdTime = data.storeWallClockStartTime() + StalledMethodTracer.this.fThresholdInMillis;			
			fCountedAsStalledMethod = false;
			fHasFinished = false;
			fAccumulator = null;
			
			// Must be added only after the state is reset, or a concurrent scan could see stale
			// fields from an earlier run.
			sCurrentInstances.add(this);
		}
		
		public void ITracer_finishTrace(int tracerIndex, InvocationData data)
		{
			// we lock the instance data. We have to race against the evaluation behavior.
			synchronized (getInstanceLock())
			{
				// Set before branching so that an evaluation blocked on this lock sees the finish
				// and does not count a stall afterwards.
				fHasFinished = true;
				
				// if we've been tagged, the evaluation has already taken us out of the
				// pool, so we only have to decrement the counter.
				
				if (fCountedAsStalledMethod)
				{
					Assertion.wilyAssert(false);
					Assertion.wilyAssert(false);
					
					if (fAccumulator != null)
					{
						// Undoes the increment made when this call was flagged as stalled, so the
						// counter shows only calls that are stalled right now.
						fAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement();
					}
				}
				else
				{
					// otherwise, remove it from the pool. No sense keeping it around.
					sCurrentInstances.remove(this);
				}
			}
		}
		
		/**
		 * Evaluates the single instance of this tracer, incrementing the stall count
		 * appropriately. This locks a local synchronization lock; we use
		 * that to avoid racing against the {@link #ITracer_finishTrace(int, InvocationData)} method.
		 * @param currentTime the current time in milliseconds, as best as can be determined.
		 */
		void evaluateForStall(long currentTime)
		{
			// The check and the update use two separate lock sections so that getDataAccumulator,
			// which may create an accumulator, runs without holding the instance lock.
			boolean shouldCountAsStalled = false;
			IIntegerFluctuatingCounterDataAccumulator accumulator = null;
			
			synchronized (getInstanceLock())
			{				
				// don't count it if it has finished.
				// don't count it if it's already counted. That's because somebody must already be doing
				// all the bookkeeping.
				shouldCountAsStalled = !fHasFinished && !fCountedAsStalledMethod && (currentTime > fThresholdTime);
			}
			
			// Between the two locked sections finishTrace may run; the re-check of fHasFinished
			// below handles that gap.
			if (shouldCountAsStalled)
			{
				accumulator = getDataAccumulator(fData);
				
				synchronized (getInstanceLock())
				{
					fCountedAsStalledMethod = true;
					fAccumulator = accumulator;
					
					// The increment always happens first and is reversed on a finish race, so
					// finishTrace, which sees fCountedAsStalledMethod, does not decrement a second
					// time.
					fAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment();
					
					// in the case of a race with finishTrace one of us has to undo anything we've done.
					
					if (fHasFinished)
					{
						// finishTrace ran during the gap and already removed this instance from
						// the set, so only the count is undone.
						fAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement();
						Assertion.wilyAssert(false);
					}
					else
					{
						// and take ourselves out of the data.
						sCurrentInstances.remove(this);						
					}
				}
			}			
		}		
	}
	
	/**
	 * Hand-rolled hash set that we use to store the instances. Tracers report a hash code
	 * to us. We need this class for two reasons. First, the java utility hash sets do not
	 * have durable iterators; moreover, the iterator design is such that we cannot even
	 * attach a lock (externally) to hold the integrity of the set. Second: the obvious
	 * synchronization lock to surround the table is the collection itself. We don't want to keep
	 * the entire table locked as we iterate over it, because tracers have to add/remove things.
	 * 
	 * The decided technique is to create a fixed-size hash table with chains. The table has a
	 * fixed number of 'locks', which are used for table entries. We ask the object for the hash
	 * code, and use that to locate the proper lock. In this way, we minimize contention.
	 */
	private static final class StalledMethodTracerHashSet
	{
		// Starting numbers for the set table.
		
		private static final int kTableEntryCount = 256; // a power of two
		/**
		 * Valid only because the counts are powers of two; the masks then act as modulo. Because
		 * 32 divides 256, bucket i and bucket i + 32 share a lock.
		 */
		private static final int kTableEntryMask = kTableEntryCount - 1;
		private static final int kLockCount = 32; // a power of two
		private static final int kLockMask = kLockCount - 1;
		
		/**
		 * locks used for append/deletion from the table.
		 */
		private final Object[] fLocks;
		
		/**
		 * Our actual table.
		 */
		private final StalledMethodTracerInstance[] fTable;
		
		/**
		 * The number of entries in each chain; used to size the snapshots.
		 */
		private final int [] fCounts;
		
		public StalledMethodTracerHashSet()
		{
			fLocks = createLocks();
			fTable = new StalledMethodTracerInstance[kTableEntryCount];
			fCounts = new int[kTableEntryCount];
		}
		
		/**
		 * Just creates the appropriate number of synchronization locks.
		 * @return the final lock array.
		 */
		private Object[] createLocks()
		{
			Object[] locks = new Object[kLockCount];
			for (int i = 0; i < locks.length; i++)
			{
				locks[i] = new Object();
			}
			return locks;
		}
		
		/**
		 * Adds an object to the table. 
		 */
		public void add(StalledMethodTracerInstance value)
		{
			int hash = value.hashCode();
			
			// the lock is chosen by the low bits of the hash, so every table entry
			// is always guarded by the same lock.
			
			synchronized (fLocks[hash & kLockMask])
			{				
				Assertion.wilyAssert(false);
				
				int index = hash & kTableEntryMask;
				
				// New entries are pushed at the chain head; fCounts must stay equal to the chain
				// length because snapshot sizes its array from it.
				value.fNext = fTable[index];
				fTable[index] = value;
				fCounts[index]++;				
			}			
		}
		
		/**
		 * Removes the given object from the table.
		 * @param value
		 */
		public void remove(StalledMethodTracerInstance value)
		{
			// Removing an instance that is absent triggers wilyFail, so each instance must be
			// removed exactly once per add.
			int hash = value.hashCode();
			
			synchronized(fLocks[hash & kLockMask])
			{
				Assertion.wilyAssert(false);
				
				int index = hash & kTableEntryMask;
				
				StalledMethodTracerInstance last = null;
				StalledMethodTracerInstance tracer = fTable[index];				
				while (tracer != null)
				{
					if (tracer == value)
					{
						if (last == null)
						{
							fTable[index] = tracer.fNext;
						}
						else
						{
							last.fNext = tracer.fNext;
						}
						
						fCounts[index]--;						
						return;
					}
					last = tracer;
					tracer = tracer.fNext;
				}
				
				Assertion.wilyFail("should never try and remove a tracer not in the set");				
			}			
		}
		
		/**
		 * Iterates over all entries, calling the evaluate operation.
		 */
		public void evaluateMethodsForStall(long nowInMillis)
		{
			// Each bucket is copied under its lock and then evaluated unlocked, so tracers can add
			// and remove entries while evaluation calls run.
			for (int index = 0; index < fTable.length; index++)
			{
				StalledMethodTracerInstance[] thesnapshot = snapshot(index);
				
				// now that we have an unlocked snapshot for the table entry, we can evaluate.
				
				for (int i = 0; i < thesnapshot.length;i++)
				{
					thesnapshot[i].evaluateForStall(nowInMillis);
				}
			}			
		}
		
		/**
		 * Gets a snapshot of the table entry. We lock the entry's lock when we
		 * do this.
		 * @param index the table entry index, which is pre-masked to be withing range.
		 * @return an array of entries.
		 */
		private StalledMethodTracerInstance[] snapshot(int index)
		{
			// index & kLockMask gives the same lock that add and remove select from hash &
			// kLockMask, because the low 5 bits of the index equal the low 5 bits of the hash.
			synchronized(fLocks[index & kLockMask])
			{
				// Sized from fCounts; if the count and the chain length disagreed, the loop would
				// either leave null slots or overflow the array.
				StalledMethodTracerInstance[] result = new StalledMethodTracerInstance[fCounts[index]];
				int i = 0;
				StalledMethodTracerInstance tracer = fTable[index];
				while (tracer!= null)
				{
					result[i++] = tracer;
					tracer = tracer.fNext;
				}
				return result;
			}
		}
		
		/**
		 * @param value
		 * @return true if the value is in the set, false otherwise.
		 */
		boolean contains(StalledMethodTracerInstance value)
		{
			int hash = value.hashCode();
			
			synchronized(fLocks[hash & kLockMask])
			{
				StalledMethodTracerInstance instance = null;
				
				int index = hash & kTableEntryMask;
				instance = fTable[index];
				while (instance!= null)
				{
					if (instance == value)
					{
						return true;
					}
					instance = instance.fNext;
				}
				return false;
			}			
		}
	}
	
	/**
	 * we need to run all the instances every 7.5 seconds. We just farm all
	 * that work off to the {@link StalledMethodTracerHashSet}.
	 */
	private static final class StalledMethodsHeartbeatBehavior implements ITimestampedRunnable
	{
		/**
		 * Called by the common heartbeat every 7.5 s, so a stall is flagged up to one period after
		 * its threshold passes.
		 */
		public void ITimestampedRunnable_execute(long nowInMillis)
		{
			sCurrentInstances.evaluateMethodsForStall(nowInMillis);			
		}		
	}
	
	/**
	 * A shortcut that allows us to evaluate the methods immediately. This is only useful for
	 * debugging.
	 */
	static void debug_evaluateMethodsForStall()
	{
		sCurrentInstances.evaluateMethodsForStall(System.currentTimeMillis());
	}
}
