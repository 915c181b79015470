/*
 * Keeps a single accumulating element in an atomic slot and folds contention back into it instead
 * of queuing. offer retries its compare-and-set, and each time the slot is occupied it takes the
 * occupant and merges it into the element it is offering. Writers (update, increase, decrease)
 * take the slot or start from a fresh instance, change it and offer it back, so concurrent changes
 * end up merged into one element. read spins until it holds the slot, merges it into the result,
 * clears or trims the element and offers it back. fTouched tracks activity since the last read.
 */
package com.dorratra.introscope.agent.trace.cas;

import java.util.concurrent.atomic.AtomicReference;

public class SharedDataStructure3 implements ICounterRepository
{
	private final AtomicReference sharedValue  = new AtomicReference();
	private static final int[] sleepTimes = new int[]{30,50,170,370,190,10};
	private static final  int sizeSleep = 5;
	private  int sleepCount = 0;
	private final ISharedElement kInstancer; 
	private volatile boolean fTouched;
	
	
	public SharedDataStructure3 (ISharedElement instance)
	{
		kInstancer = instance;		
		reset();
	}

	public void offer (ISharedElement offered)
	{
		// If thread B worked on a fresh instance and offered it while thread A held the real
		// element, A's compare-and-set fails, A takes B's element, merges it, and then offers one
		// element holding both updates.
		while (! sharedValue.compareAndSet(null, offered))
		{
			fTouched = true;
			// merge !!
			ISharedElement tryGet = null;
			// Spins without sleeping, because another offer may take the occupant between the
			// failed compare-and-set and this swap.
			while (true)
			{
				tryGet = (ISharedElement)sharedValue.getAndSet(null);
				if ( tryGet != null){
					break;
				}
			}
			offered.merge(tryGet);
		}
	}
	
	public String toString ()
	{
		return  Thread.currentThread().getName() + " value = " + sharedValue.get();  
	}
	
	public ISharedElement get ()
	{
		fTouched = true;
		
		ISharedElement tryGet = (ISharedElement)sharedValue.getAndSet(null);
		if ( tryGet != null){
			return tryGet;
		}
		else
		{
			return kInstancer.getSharedElementInstance();
		}
	}
	
	public void reset() {
		fTouched = true;
		sharedValue.set(kInstancer.getSharedElementInstance());
	}

	public ISharedElement read()
	{
		// Starting from a fresh instance gives the caller a copy separate from the live element.
		ISharedElement result = kInstancer.getSharedElementInstance();
		return read(result);
	}
	
	public ISharedElement read(ISharedElement result)
	{
		ISharedElement tryGet = null;
		while (true)
		{
			tryGet = (ISharedElement)sharedValue.getAndSet(null);
			if ( tryGet != null){
				break;
			}
		}
		// Cleared before the element is offered back; offer sets it again if it has to merge a
		// concurrent write.
		fTouched = false;
		
		result.merge(tryGet);

		if (tryGet.shouldBeConsumendOnRead())
			tryGet.reset();
		else 
			tryGet.resetMinMax();
		
		offer(tryGet);
		
		return result;
	}

	public IRepository getInstance(ISharedElement instance) {
		return new SharedDataStructure(instance);
	}

	public void update(IUpdater updater, long value, long startTime, int hashcode) {
		fTouched = true;
		// The slot is claimed directly instead of through get, and an empty slot means another
		// thread holds it, so a fresh instance takes the update.
		ISharedElement element = (ISharedElement)sharedValue.getAndSet(null);
		if (element == null)
			element = kInstancer.getSharedElementInstance();
		updater.update(element, value, startTime);
		offer(element);
	}

	public boolean hasNotChanged() {
		return !fTouched;
	}



	public void update(IUpdater updater, long value, long startTime,
			long endTime) {
		update(updater,value,startTime,0);
		
	}



	public ISharedElement read(IRepositorySustainabilityCallback callback) {
		return read();
	}



	public boolean shouldBeHarvested() {
		return !kInstancer.shouldBeConsumendOnRead() || fTouched;
	}



	public void increase(long time) {
		// optimized for Counter handling
		// get the instance and increases the number 
		// of found elements and the time duration
		fTouched = true;
		// Same take-or-create pattern as update, but it calls the element's own increase.
		ISharedElement element = (ISharedElement)sharedValue.getAndSet(null);
		if (element == null)
			element = kInstancer.getSharedElementInstance();
		
		element.increase(time);
		
		 offer(element);
	}

	public void decrease(long time) {
		// optimized for Counter handling
		// get the instance and decreases the number 
		// of found elements been increased
		// by a previous increase operation

		fTouched = true;
		// Same pattern as increase; the fresh instance is used when the slot is held, and offer
		// merges the two.
		ISharedElement element = (ISharedElement)sharedValue.getAndSet(null);
		if (element == null)
			element = kInstancer.getSharedElementInstance();
		
		 element.decrease(time);
		 
		 offer(element);
		
	}

	public ISharedElement getSharedElementInstance() {
		return kInstancer.getSharedElementInstance();
	}

	public void cleanup(boolean offerBack) {
		if (!offerBack)
			reset();
	}

}
