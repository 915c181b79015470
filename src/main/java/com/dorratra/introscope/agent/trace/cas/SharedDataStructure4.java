/*
 * Spreads updates over an array of atomic stripes plus one shared overflow queue. update picks a
 * stripe from the caller's hash and takes its element, falling back to the queue and then to a
 * fresh instance. It applies the updater and returns the element to the stripe, or to the queue if
 * the stripe was refilled meanwhile, so no writer waits. read swaps a fresh instance into every
 * stripe, drains the queue, merges all of it into one result and clears fTouched. offer and get
 * use only stripe 0.
 */
package com.dorratra.introscope.agent.trace.cas;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

public class SharedDataStructure4 implements IInstanceFactoryRepository
{
	// striped lock-free data structure
	private volatile boolean fTouched = true;
	private final ConcurrentLinkedQueue concurrentElements;
	private final AtomicReference[] singleElement;
	private final ISharedElement kInstancer; 
	private final int fNumberOfStripes;
	
	
	public SharedDataStructure4 (ISharedElement instance)
	{
		// One stripe, so every hash maps to slot 0.
		fNumberOfStripes = 1;
		concurrentElements = new ConcurrentLinkedQueue();
		singleElement = new AtomicReference[fNumberOfStripes];
		kInstancer = instance;
		setStructures();
	}
	
	/**
	 * numberOfStripes must be at least 1; with zero the modulo in update throws
	 * ArithmeticException.
	 */
	public SharedDataStructure4 (ISharedElement instance, int numberOfStripes)
	{
		fNumberOfStripes = numberOfStripes;
		concurrentElements = new ConcurrentLinkedQueue();
		singleElement = new AtomicReference[fNumberOfStripes];
		kInstancer = instance;
		setStructures();
	}

	
	private void setStructures ( )
	{
	
		for (int i = 0; i< fNumberOfStripes; i++)
		{
			singleElement[i] = new AtomicReference(kInstancer.getSharedElementInstance());
		}
	}
	private void resetStructures ()
	{
		concurrentElements.clear();
		for (int i = 0; i< fNumberOfStripes; i++)
		{
			singleElement[i].set(kInstancer.getSharedElementInstance());
		}
	}

	public void offer (ISharedElement offered)
	{
		fTouched = true;
		if (!singleElement[0].compareAndSet(null, offered))
			concurrentElements.offer(offered); // shared value was set, so fill the queue
	}

	
	public ISharedElement get ()
	{
		fTouched = true;
		
		return privateget(0);
		
	}
	
	public ISharedElement privateget(int slot) 
	{
		ISharedElement tryGet =  (ISharedElement)singleElement[slot].getAndSet(null);
		if ( tryGet == null) {
			// An empty stripe falls back to queued elements before making a new instance, so
			// queued data is reused.
			tryGet = (ISharedElement)concurrentElements.poll();
			if (tryGet == null)
			{
				return kInstancer.getSharedElementInstance();
			}
		}
		return tryGet;
	}


	
	public void reset() {
		fTouched = true;
		// set back to start values
		resetStructures();
	}

	public ISharedElement read()
	{
		ISharedElement result = kInstancer.getSharedElementInstance();
		return read(result);
	}

	public ISharedElement read(ISharedElement result)
	{
		for (int slot = 0; slot < fNumberOfStripes; slot++)
		{
			// Swapping in a fresh instance instead of null keeps each stripe filled for writers
			// that arrive during the read. A stripe is null only while a writer holds it; that
			// writer's compare-and-set then fails and its element goes to the queue.
			ISharedElement tryGet = (ISharedElement)singleElement[slot].getAndSet(kInstancer.getSharedElementInstance());
			if (tryGet != null)
				result.merge(tryGet);
		}
		ISharedElement pollElement;
		while( (pollElement = (ISharedElement)concurrentElements.poll())!=null)
		{
			result.merge(pollElement);
		}
		
		fTouched = false;
		return result;
	}
	
	public ISharedElement read(IRepositorySustainabilityCallback callback)
	{

		ISharedElement result = kInstancer.getSharedElementInstance();
		// i counts only the queued elements drained, not the stripes, and is passed to
		// callback.onRead.
		int i =0;
		for (int slot = 0; slot < fNumberOfStripes; slot++)
		{
			ISharedElement tryGet = (ISharedElement)singleElement[slot].getAndSet(kInstancer.getSharedElementInstance());
			if (tryGet != null)
				result.merge(tryGet);
		}
		ISharedElement pollElement;
		while( (pollElement = (ISharedElement)concurrentElements.poll())!=null)
		{
			i++;
			result.merge(pollElement);
		}
		
		fTouched = false;
		callback.onRead(i);
		return result;
	}

	public IRepository getInstance(ISharedElement instance) {
		return new SharedDataStructure(instance);
	}

	public final void update(IUpdater updater, long value, long startTime, int hashcode) {
		// non-negative stripe index derived from the hash
		int slot = (hashcode & 0x7FFFFFFF) % fNumberOfStripes;
	
		AtomicReference singleElem = singleElement[slot];
		
		fTouched = true;
		
		ISharedElement tryGet = (ISharedElement)singleElem.getAndSet(null);
		if (tryGet == null)
		{
			tryGet = (ISharedElement)concurrentElements.poll();
			if (tryGet == null)
			{
				tryGet = kInstancer.getSharedElementInstance();
			}
			// An element not taken from the stripe always goes to the queue, which leaves the
			// stripe to whichever thread refills it.
			updater.update(tryGet, value, startTime);
			concurrentElements.offer(tryGet);
		}
		else
		{
			updater.update(tryGet, value, startTime);
			// The stripe was emptied by this thread, so the compare-and-set fails only if a
			// concurrent read swapped in a fresh instance.
			if (!singleElem.compareAndSet(null, tryGet))
				concurrentElements.offer(tryGet); // shared value was set, so fill the queue
		}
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

	public ISharedElement getSharedElementInstance() {
		return kInstancer.getSharedElementInstance();
	}

	public void cleanup(boolean offerBack) {
		// Stripes are left alone in both branches; only the queue is compacted or emptied.
		if (offerBack)
		{
			// merge the queued entries into one and offer it back
			ISharedElement common = null;
			ISharedElement pollElement;
			while( (pollElement = (ISharedElement)concurrentElements.poll())!=null)
			{
				// The first polled element becomes the accumulator, so no new instance is made; if
				// the queue was empty, nothing is offered.
				if (common == null)
					common = pollElement;
				else
					common.merge(pollElement);
			}
			if (common != null)
				concurrentElements.offer(common);
			
			
		}
		else
		{
			concurrentElements.clear(); // drop queued data in the non-offerBack case
		}
		
	}

}
