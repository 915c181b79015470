/*
 * Keeps a primary element in an atomic slot plus an overflow queue so that writers never wait. get
 * takes the slot or, if it is empty, a fresh instance. offer returns an element to the slot if it
 * is empty and otherwise to the queue. read alone spins: it claims the slot, copies it into a new
 * result, puts the cleared element back and drains the queue into the result. fTouched records
 * writes since the last read and drives hasNotChanged and shouldBeHarvested.
 */
package com.dorratra.introscope.agent.trace.cas;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

public class SharedDataStructure2 implements IInstanceFactoryRepository
{
	private volatile boolean fTouched = false;
	private final AtomicReference sharedValue  = new AtomicReference();
	private ConcurrentLinkedQueue concurrentElement = new ConcurrentLinkedQueue();	
	private final ISharedElement kInstancer; 
	
	
	public SharedDataStructure2 (ISharedElement instance)
	{
		kInstancer = instance;
		reset();
	}

	public void offer (ISharedElement offered)
	{
		fTouched = true;
		// put it first
		if (!sharedValue.compareAndSet(null, offered))
			concurrentElement.offer(offered); // shared value was set, so fill the queue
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
			// When another thread holds the slot, the update works on a new instance that offer
			// later queues, so concurrent updates never block.
			return kInstancer.getSharedElementInstance();
		}
	}
	
	public void reset() {
		fTouched = true;
		sharedValue.set(kInstancer.getSharedElementInstance());
	}

	public ISharedElement read()
	{
		ISharedElement tryGet = null;
		// busy waits...
		do
		{
			tryGet = (ISharedElement)sharedValue.getAndSet(null);
		} while (tryGet == null);		

		// Cleared before merging, so any write that sets it again after this point keeps the
		// repository marked for the next harvest.
		fTouched = false;
		
		ISharedElement result = tryGet.getSharedElementInstance();
		
		result.merge(tryGet);

		if (tryGet.shouldBeConsumendOnRead())
			tryGet.reset();
		else 
			tryGet.resetMinMax();
		
		// Puts the cleared element back; if a writer filled the empty slot meanwhile, that element
		// is taken and merged into the result so its data is kept, then the compare-and-set is
		// retried.
		while (!sharedValue.compareAndSet(null, tryGet))
		{
			ISharedElement raced = (ISharedElement)sharedValue.getAndSet(null);
			if (raced != null)
				result.merge(raced);
		}

		// also add any offered instances...
		ISharedElement polled;
		// Queued elements are merged and dropped, so the queue holds no data after a read.
		while (( polled = (ISharedElement)concurrentElement.poll() )!= null)
			result.merge(polled);
		
		return result;
	}
	
	public ISharedElement read(ISharedElement result)
	{
		ISharedElement current = read();
		result.merge(current);
		return result;
	}

	public IRepository getInstance(ISharedElement instance) {
		return new SharedDataStructure(instance);
	}

	public void update(IUpdater updater, long value, long startTime, int hashcode) {
		ISharedElement element = get();
		updater.update(element, value, startTime);
		offer(element);
	}

	public boolean hasNotChanged() {
		return !fTouched;
	}



	public boolean shouldBeHarvested() {
		return !kInstancer.shouldBeConsumendOnRead() || fTouched;
	}



	public void update(IUpdater updater, long value, long startTime,
			long endTime) {
		update(updater,value,startTime,0);
		
	}



	public ISharedElement read(IRepositorySustainabilityCallback callback) {
		return read();
	}



	public ISharedElement getSharedElementInstance() {
		return kInstancer.getSharedElementInstance();
	}



	public void cleanup(boolean offerBack) {
		// With offerBack, everything read is offered back as one element; otherwise only the slot
		// is replaced and the queue is left as it is.
		if (offerBack)
			offer(read());
		else
			reset();
	}

}
