package com.dorratra.introscope.agent.trace.cas;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Repository holding one SynchronizedCounter; fTouched records whether it was updated or reset
 * since the last read, so an untouched consumed-on-read counter can be skipped at harvest.
 */
public class SharedDataStructure5 implements ICounterRepository 
{

	/**
	 * Counter whose value, count and bounds are updated under a monitor.
	 */
	public static class SynchronizedCounter implements ISharedElement
	{
		/** Accumulated value */
		volatile long fValue;
		
		/** Number of data points */
		volatile long fCount;
		
		/** Lowest value seen */
		volatile long fMinimum;
		
		/** Highest value seen */
		volatile long fMaximum;
		
		/** Earliest start timestamp seen */
		volatile long fStart;

		/** Whether a read consumes (resets) this counter */
		final boolean shouldBeConsumed;
		
			
		/*** For the synchronizing methods */
		final Object monitor = new Object();
	
		public SynchronizedCounter(boolean shouldBeConsumedOnRead)
		{
			shouldBeConsumed = shouldBeConsumedOnRead;
		}
		
		/** Add the counter in input to this */
		public void add( final long delta, final long count, final long otherMinimum, final long otherMaximum)
		{
			// An input with no data points is ignored so that its zero minimum and maximum cannot
			// widen the bounds; use forceAdd to merge regardless.
			if(count == 0)
			{
				return;
			}
			forceAdd(delta, count, otherMinimum, otherMaximum);			
		}
		
		/** Add the counter in input to this */
		public void forceAdd( final long delta, final long count, final long otherMinimum, final long otherMaximum)
		{
			synchronized (monitor) {
				fValue += delta;
				// While fCount is zero the bounds hold nothing real, so the incoming bounds
				// replace them instead of being compared.
				if ((fCount == 0) || (otherMinimum < fMinimum))
				{
					fMinimum = otherMinimum;
				}
				if ((fCount == 0) || (otherMaximum > fMaximum))
				{
					fMaximum = otherMaximum;
				}
				// The count is added inside the monitor, together with the value and bounds.
				fCount += count;
			}
		}
		
		/** Return this counter to an empty state */
		public void reset()
		{
			synchronized (monitor) {
				fValue = 0;
				fCount = 0;
				fMinimum = 0;
				fMaximum = 0;
			}
		}
		
		public void resetMinMax()
		{
			synchronized (monitor) {
				// After resetMinMax the bounds collapse to the current value and the count returns
				// to zero, so the next update sets the bounds rather than widening them.
				fMinimum = fValue;
				fMaximum = fValue;
				fCount = 0;			
			}
		}
		
		public void setValue(final long value) {
			synchronized (monitor) {
				fValue = value;
				// Bounds are synced before the count is incremented, because syncSinglePointBounds
				// treats a zero count as "no data yet" and sets both bounds to the value.
				syncSinglePointBounds(fValue);
				fCount++;
			}
		}

		protected void directSetIntValue(final long value) {
			fValue = value;
		}
		
		protected void directSetIntMinimum(final long minimum) {
			fMinimum = minimum;
		}

		protected void directSetIntMaximum(final long maximum) {
			fMaximum = maximum;
		}
		
		public long getValue() {
			return fValue;
		}
		
		public long getMinimum() {
			return fMinimum;
		}
		
		public long getMaximum() {
			return fMaximum;
		}
		
		public void subtract(final int value) {
			synchronized (monitor) {
				fValue -= value;
				syncSinglePointBounds(fValue);
				fCount++;
			}
		}

		public void add(final long value) {
			synchronized (monitor) {
				fValue += value;
				syncSinglePointBounds(fValue);
				fCount++;
			}
		}

		public void increase() {
			synchronized (monitor) {
				// The maximum only needs to move when the value is already at it; for example
				// value 5, maximum 5 gives maximum 6, then value 6.
				if(fValue == fMaximum)
				{
					++fMaximum;
					// With no data points yet, the minimum follows the new maximum so that both
					// bounds describe the single point.
					if (fCount == 0)
					{
						fMinimum = fMaximum;
					}
				}
				fValue++;
				fCount++;
			}
		}

		public void decrease() {
			synchronized (monitor) {
				// Mirror of increase: the minimum moves down only when the value sits at it, and
				// with no data points the maximum follows it.
				if(fValue == fMinimum)
				{
					--fMinimum;
					if (fCount == 0)
					{
						fMaximum = fMinimum;
					}
				}
				--fValue;
				fCount++;
			}
		}

		/** Widens the bounds to include the value, or sets them to it when there are no data points yet */
		protected void syncSinglePointBounds(final long value)
		{
			if(fCount > 0)
			{
				if(value > fMaximum)
				{
					fMaximum = value;
				}
				if(value < fMinimum)
				{
					fMinimum = value;
				}
			}
			else
			{
				fMinimum = value;
				fMaximum = value;
			}
		}

		/**
		 * Changes the count without taking the monitor; the caller must hold it or accept a racy
		 * update.
		 */
		protected final void incrementDataPointCountNonSync()
		{
			++fCount;
		}
		
		protected final void incrementDataPointCountNonSync(final long deltaCount)
		{
			fCount+=deltaCount;
		}

		
		@Override
		public String toString() {
			return fValue + ";" + fCount + ";" + fMaximum + ";" + fMinimum;
		}

		public long getCount() {
			return fCount;
		}

		public IGathererElement getInstance() {
			return new SynchronizedCounter(shouldBeConsumed);
		}

		public long getStartTimestamp() {
			return fStart;
		}

		public void increase(final long startTime) {
			increase();
			// fStart only ever moves earlier; while it is still zero the first startTime is taken.
			if((fStart == 0) || (startTime < fStart))
			{
				fStart = startTime;
			}			
		}

		public void decrease(final long startTime) {
			decrease();
			if((fStart == 0) || (startTime < fStart))
			{
				fStart = startTime;
			}						
		}

		public void combineValue(long value) {
			add(value);
		}

		public void combineTime(long startTime) {
			if((fStart == 0) || (startTime < fStart))
			{
				fStart = startTime;
			}						
		}

		public void merge(IGathererElement other) {
			// forceAdd is used so that a counter with zero count is still merged, carrying its
			// value and bounds.
			forceAdd(other.getValue(), other.getCount(), other.getMinimum(), other.getMaximum());
			combineTime(other.getStartTimestamp());
		}
		
		public ISharedElement getSharedElementInstance() {
			return new SynchronizedCounter(shouldBeConsumed);
		}
		
		
		public boolean shouldBeConsumendOnRead() {
			return shouldBeConsumed;
		}
		
		public void markClean() {
		}
		
		public boolean markDirty() {
			return false;
		}

		public boolean markRead() {
			return false;
		}
		
		public void forceDirty() {
		}
		
		public boolean isRead()
		{
			return false;
		}

		public long getEndTimestamp() {
			return 0;
		}

		public void increase(long endTime, long startTime) {
			increase(startTime);
			
		}

		public void decrease(long endTime, long startTime) {
			decrease(startTime);
		}

		public void combineTime(long endTime, long startTime) {
			combineTime(startTime);
			
		}
	}

	/**
	 * Variant of SynchronizedCounter where the value and data point count are atomics; increase
	 * and decrease change them without the monitor and take it only to check and move a bound.
	 */
	public static class SynchronizedStateCounter implements ISharedElement
	{
		/** State value meaning there are no data points yet */		
		private static final int kCountZeroState = 0;
		
		/** Lowest value seen */
		volatile long fMinimum;
		
		/** Highest value seen */
		volatile long fMaximum;
		
		/** Earliest start timestamp seen */
		volatile long fStart;

		/** Whether a read consumes (resets) this counter */
		final boolean shouldBeConsumed;
		
		/** Number of data points */		
		private final AtomicInteger state = new AtomicInteger(kCountZeroState);
		
		/** the value that is modified atomically */
		private final AtomicLong value = new AtomicLong(0);
		
			
		/*** For the synchronizing methods */
		final Object monitor = new Object();
	
		public SynchronizedStateCounter(boolean shouldBeConsumedOnRead)
		{
			shouldBeConsumed = shouldBeConsumedOnRead;
		}
		
		/** Add the counter in input to this */		
		public void add( final long delta, final long count, final long otherMinimum, final long otherMaximum)
		{
			if(count == 0)
			{
				return;
			}
			forceAdd(delta, count, otherMinimum, otherMaximum);			
		}
		
		/** Add the counter in input to this */
		private void forceAdd(final long delta, final long count, final long otherMinimum, final long otherMaximum)
		{
			synchronized (monitor) {
				value.addAndGet(delta);
				if ((state.get() == kCountZeroState) || (otherMinimum < fMinimum))
				{
					fMinimum = otherMinimum;
				}
				if ((state.get() == kCountZeroState) || (otherMaximum > fMaximum))
				{
					fMaximum = otherMaximum;
				}
			}
			// The count rises by the merged count, as in SynchronizedCounter.forceAdd.
			state.addAndGet((int) count);
		}
		
		/** Return this counter to an empty state */
		public void reset()
		{
			synchronized (monitor) {
				value.set(0);
				state.set(0);
				fMinimum = 0;
				fMaximum = 0;
			}
		}
		
		public void resetMinMax()
		{
			synchronized (monitor) {
				long currentValue = value.get();
				fMinimum = currentValue;
				fMaximum = currentValue;
				state.set(kCountZeroState);
			}
		}
		
		public void setValue(final long input) {
			synchronized (monitor) {
				value.set(input);
				syncSinglePointBounds(input);
				state.incrementAndGet();
			}
		}

		protected void directSetIntValue(final long fValue) {
			value.set(fValue);
		}
				
		protected void directSetIntMinimum(final long minimum) {
			fMinimum = minimum;
		}

		protected void directSetIntMaximum(final long maximum) {
			fMaximum = maximum;
		}
		
		public long getValue() {
			return value.get();
		}
		
		public long getMinimum() {
			return fMinimum;
		}
		
		public long getMaximum() {
			return fMaximum;
		}
		
		public void subtract(final int delta) {
			synchronized (monitor) {
				// Negating delta as an int overflows for Integer.MIN_VALUE, which leaves the value
				// unchanged in sign.
				long newValue = value.addAndGet(-1 * delta);
				syncSinglePointBounds(newValue);
				state.incrementAndGet();
			}
		}

		public void add(final long delta) {
			synchronized (monitor) {
				long newValue = value.addAndGet(delta);
				syncSinglePointBounds(newValue);
				state.incrementAndGet();
			}
		}

		public void increase() {
			
			// getAndIncrement returns the count before this call, so only the first caller after a
			// reset sees kCountZeroState and sets both bounds.
			long modifiedCount = state.getAndIncrement();
			
			if(modifiedCount == kCountZeroState)
			{
				long newValue = value.getAndIncrement();				
				// newValue is the value before the increment; it is compared under the monitor, and
				// at or past the maximum means the value is stepping past the current maximum.
				synchronized (monitor) {
					if(newValue >= fMaximum)
					{
						//Doing an atomic increase while we are doing all the reads is not reliable in order to do changes on same fields
						fMaximum = newValue + 1;
						fMinimum = fMaximum;
					}
				}
				
			}
			else
			{
				long newValue = value.getAndIncrement();				
				synchronized (monitor) {
					if(newValue >= fMaximum)
					{
						//Doing an atomic increase while we are doing all the reads is not reliable in order to do changes on same fields
						fMaximum = newValue + 1;
					}
				}
				
			}
		}

		public void decrease() {
			long modifiedCount = state.getAndIncrement();
			
			if(modifiedCount == kCountZeroState)
			{
				long newValue = value.getAndDecrement();				
				synchronized (monitor) {
					if(newValue <= fMinimum)
					{
						//Doing an atomic decrease while we are doing all the reads is not reliable in order to do changes on same fields
						fMinimum = newValue - 1;
						fMaximum = fMinimum;						
					}
				}				
			}
			else
			{
				long newValue = value.getAndDecrement();
				// As in the first branch, the comparison with fMinimum happens inside the monitor.
				synchronized (monitor) {
					if(newValue <= fMinimum)
					{
						//Doing an atomic decrease while we are doing all the reads is not reliable in order to do changes on same fields
						fMinimum = newValue - 1;						
					}
				}
			}
		}

		/** Widens the bounds to include the value, or sets them to it when there are no data points yet */
		protected void syncSinglePointBounds(final long value)
		{
			if(state.get() > kCountZeroState)
			{
				if(value > fMaximum)
				{
					fMaximum = value;
				}
				if(value < fMinimum)
				{
					fMinimum = value;
				}
			}
			else
			{
				fMinimum = value;
				fMaximum = value;
			}
		}

		protected final void incrementDataPointCountNonSync()
		{
			state.incrementAndGet();
		}
		
		protected final void incrementDataPointCountNonSync(final int deltaCount)
		{
			// The count is an int here, so deltaCount values beyond the int range cannot be
			// represented.
			state.getAndAdd(deltaCount);
		}
		
		@Override
		public String toString() {
			return value + ";" + state + ";" + fMaximum + ";" + fMinimum;
		}

		public long getCount() {
			return state.get();
		}

		public IGathererElement getInstance() {
			// Returns a SynchronizedCounter, not a SynchronizedStateCounter, unlike
			// getSharedElementInstance.
			return new SynchronizedCounter(shouldBeConsumed);
		}

		public long getStartTimestamp() {
			return fStart;
		}

		public void increase(final long startTime) {
			increase();
			if((fStart == 0) || (startTime < fStart))
			{
				fStart = startTime;
			}			
		}

		public void decrease(final long startTime) {
			decrease();
			if((fStart == 0) || (startTime < fStart))
			{
				fStart = startTime;
			}						
		}

		public void combineValue(long value) {
			add(value);
		}

		public void combineTime(long startTime) {
			if((fStart == 0) || (startTime < fStart))
			{
				fStart = startTime;
			}						
		}

		public void merge(IGathererElement other) {
			
			forceAdd(other.getValue(), other.getCount(), other.getMinimum(), other.getMaximum());
			combineTime(other.getStartTimestamp());
		}
		
		public ISharedElement getSharedElementInstance() {
			return new SynchronizedStateCounter(shouldBeConsumed);
		}
		
		
		public boolean shouldBeConsumendOnRead() {
			return shouldBeConsumed;
		}
		
		public void markClean() {
		}
		
		public boolean markDirty() {
			return false;
		}

		public boolean markRead() {
			return false;
		}
		
		public void forceDirty() {
		}
		
		public boolean isRead()
		{
			return false;
		}

		public long getEndTimestamp() {
			return 0;
		}

		public void increase(long endTime, long startTime) {
			increase(startTime);
			
		}

		public void decrease(long endTime, long startTime) {
			decrease(startTime);
		}

		public void combineTime(long endTime, long startTime) {
			combineTime(startTime);
			
		}
	}
	
	/**
	 * Six entries while sizeSleep is 5.
	 */
	private static final int[] sleepTimes = {30, 50, 170, 370, 190, 10};
	
	private static final int sizeSleep = 5;
	
	private int sleepCount = 0;
	
	private final SynchronizedCounter counter;
	
	/** Set on update or reset, cleared on read */
	private volatile boolean fTouched;
	
		
	public SharedDataStructure5(boolean shouldBeConsumed)
	{
		counter = new SynchronizedCounter(shouldBeConsumed);
		// Starts touched so the first harvest reads the counter even before any update.
		fTouched = true;
	}
	
	public void offer(ISharedElement offered) {
		throw new Error("Not implemented");
	}
	
	public String toString()
	{
		return Thread.currentThread().getName() + " value = " + counter.getValue(); 
	}
	
	public ISharedElement get()
	{
		throw new Error("get not implemented");
	}
	
	public void reset()
	{
		fTouched = true;
		counter.reset();		
	}

	public ISharedElement read()   
	{
		ISharedElement result = counter.getSharedElementInstance();		
		return read(result);
	}
	
	public ISharedElement read(ISharedElement result)
	{
		// The counter is merged and reset under its monitor, so updates cannot fall between them.
		synchronized (counter.monitor) {
			fTouched = false;
			result.merge(counter);
			if(counter.shouldBeConsumendOnRead())
			{
				counter.reset();
			}
			else
			{
				counter.resetMinMax();
			}
		}
		return result;
	}
	
	public IRepository getInstance(ISharedElement instance) {
		return new SharedDataStructure(instance);
	}

	public void update(IUpdater updater, long value, long startTime, int hashcode) {
		fTouched = true;
		updater.update(counter, value, startTime);
		
	}

	public boolean hasNotChanged() {
		return !fTouched;
	}

	public void update(IUpdater updater, long value, long startTime, long endTime) {
		update(updater, value, startTime, 0);
		
	}

	public ISharedElement read(IRepository.IRepositorySustainabilityCallback callback) {
		return read();
	}

	public boolean shouldBeHarvested() {
		// A counter that is not consumed on read is always harvested; a consumed one only when it
		// has been touched since the last read.
		return !counter.shouldBeConsumendOnRead() || fTouched;		
	}

	public void increase(long time) {		
		fTouched = true;
		counter.increase(time);
	}

	public void decrease(long time) {
		fTouched = true;
		counter.decrease(time);
	}
	
	public void cleanup(boolean offerBack)
	{
		if(!offerBack)
		{
			reset();
		}
	}

	public ISharedElement getSharedElementInstance() {
		return counter.getSharedElementInstance();
	}	
}
