package com.dorratra.introscope.agent.trace.cas;

/**
 * Repository that hands its element out with get and takes it back with offer; while handed out,
 * sharedValue is null.
 */
public class SynchronizedDataStructure implements IRepository
{
	private ISharedElement sharedValue;
	private final ISharedElement kInstancer;
	
	public SynchronizedDataStructure(ISharedElement instance)
	{
		kInstancer = instance;
		sharedValue = kInstancer.getSharedElementInstance();		
	}
	
	public synchronized void offer(ISharedElement offered) 
	{
		// A null slot takes the offered element as is; otherwise the offered one is merged into
		// the element already held.
		if(sharedValue == null)
		{
			sharedValue = offered;
		}
		else
		{
			sharedValue.merge(offered);
		}
	}
	
	public String toString()
	{
		return Thread.currentThread().getName() + " value = " + sharedValue; 
	}
	
	public synchronized ISharedElement get()
	{
		ISharedElement result = sharedValue;
		if(result == null)
		{			
			// When the element is out, get returns a fresh empty instance and leaves the slot
			// null.
			return kInstancer.getSharedElementInstance();
		}
		sharedValue = null;
		return result;
	}
	
	public synchronized void reset()
	{
		sharedValue = kInstancer.getSharedElementInstance();
	}

	public synchronized ISharedElement read()
	{
		// This get takes the element out only to create an empty result, and offers it back so the
		// following read sees the held data.
		ISharedElement tryGet = get();
		ISharedElement result = tryGet.getSharedElementInstance();
		offer(tryGet);
		return read(result);
	}
	
	public synchronized ISharedElement read(ISharedElement result)
	{
		// The element taken here is offered back after it has been reset, so the slot is refilled
		// after the read.
		ISharedElement tryGet = get();
		result.merge(tryGet);
		if(tryGet.shouldBeConsumendOnRead())
		{
			tryGet.reset();
		}
		else
		{
			tryGet.resetMinMax();
		}
		offer(tryGet);
		return result;		
	}
	
	public IRepository getInstance(ISharedElement instance) {
		return new SynchronizedDataStructure(instance);
	}

	public synchronized void update(IUpdater updater, long value, long startTime, int hashcode)
	{
		ISharedElement element = get();
		updater.update(element, value, startTime);
		// Giving the element back after the update refills the slot, since get left it null.
		offer(element);		
	}
	
	/**We can only know if this shared element has changed after locking it, so this is false all the time */
	public boolean hasNotChanged() {
		return false;
	}

	public boolean shouldBeHarvested() {
		return true;
	}

	public void update(IUpdater updater, long value, long startTime, long endTime) {
		update(updater, value, startTime, 0);		
	}

	public ISharedElement read(IRepository.IRepositorySustainabilityCallback callback) {
		return read();		
	}
	
	public void cleanup(boolean offerBack)
	{
		if(!offerBack)
		{
			reset();
		}
	}

	
}
