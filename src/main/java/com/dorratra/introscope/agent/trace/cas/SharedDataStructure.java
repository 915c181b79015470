/*
 * Holds one accumulating element in an atomic slot that callers take for themselves, change and
 * put back, so the reference acts as a lock. get spins with one-millisecond sleeps until it can
 * swap the slot to null, and offer puts an element back. update and read both take and then offer,
 * so each get must be matched by an offer or every later caller keeps waiting. read copies the
 * element into a fresh instance before clearing or trimming the live one.
 */
package com.dorratra.introscope.agent.trace.cas;

import java.util.concurrent.atomic.AtomicReference;

public class SharedDataStructure implements IRepository
{
	private final AtomicReference sharedValue  = new AtomicReference();
	private final ISharedElement kInstance; 
	
	
	public SharedDataStructure (ISharedElement instance)
	{
		kInstance = instance;
		sharedValue.set(kInstance);
	}

	public void offer (ISharedElement offered)
	{
		sharedValue.set(offered);
	}
	
	public String toString ()
	{
		return  Thread.currentThread().getName() + " value = " + sharedValue.get();  
	}
	
	public ISharedElement get ()
	{
		ISharedElement tryGet;
		while (true)
		{
			// getAndSet(null) reads and claims the element in one step, so two threads never hold
			// it at once.
			tryGet = (ISharedElement)sharedValue.getAndSet(null);
			if ( tryGet != null){
				break;
			}
			else
			{
				try
				{
					Thread.sleep(1);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		return tryGet;
	}
	public void reset() {
		// The slot gets a new instance from kInstance, not the instance passed to the constructor.
		sharedValue.set(kInstance.getSharedElementInstance());
	}

	public ISharedElement read()
	{
		ISharedElement tryGet = get();
		
		ISharedElement result = tryGet.getSharedElementInstance();
		
		// The returned copy is taken before the reset, so the caller keeps the harvested values
		// while the live element starts over.
		result.merge(tryGet);

		if (tryGet.shouldBeConsumendOnRead())
			tryGet.reset();
		else 
			tryGet.resetMinMax();
		
		offer(tryGet);
		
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
		return false;
	}



	public boolean shouldBeHarvested() {
		return true;
	}



	public void update(IUpdater updater, long value, long startTime,
			long endTime) {
		update(updater,value,startTime,0);
		
	}



	public ISharedElement read(IRepositorySustainabilityCallback callback) {
		return read();
	}

	public void cleanup(boolean offerBack) {
		if (!offerBack)
			reset();
	}

}
