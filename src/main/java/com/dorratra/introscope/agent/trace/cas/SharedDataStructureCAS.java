/*
 * Holds one status-based shared element, made from the given instance, and guards it by spinning
 * on markDirty until acquired and releasing it with markClean. kInstancer is used only to make
 * empty result elements and to give the consume-on-read flag. get and offer hand the same acquire
 * and release to callers, while update and read do both themselves. A read merges the shared
 * element into a fresh result, then resets it fully or only its bounds.
 */
package com.dorratra.introscope.agent.trace.cas;

public class SharedDataStructureCAS implements IInstanceFactoryRepository
{
	private final IStatusBasedSharedElement sharedValue;
	private final IStatusBasedSharedElement kInstancer;
	
	public SharedDataStructureCAS(IStatusBasedSharedElement instance)
	{
		kInstancer = instance;
		sharedValue = (IStatusBasedSharedElement)instance.getSharedElementInstance();
	}
	
	public void offer(ISharedElement offered) {
		//Releases the shared value acquired by get()
		sharedValue.markClean();
	}
	
	public String toString()
	{
		return Thread.currentThread().getName() + " value = " + sharedValue; 
	}
	
	public ISharedElement get()
	{
		//Spin until the shared value is acquired
		while(!sharedValue.markDirty())
		{			
		}
		return sharedValue;		
	}
	
	public void reset()
	{
		sharedValue.reset();		
	}

	public ISharedElement read()
	{
		ISharedElement result = kInstancer.getSharedElementInstance();
		
		return read(result);
	}
	
	public ISharedElement read(ISharedElement result)
	{
		boolean shouldBeConsumedOnRead = kInstancer.shouldBeConsumendOnRead();
		
		//shared value should be set to dirty so that is not modified during the harvest operation
		while(!sharedValue.markDirty())
		{			
		}
		
		result.merge(sharedValue);
		if(shouldBeConsumedOnRead)
		{
			sharedValue.reset();
		}
		else
		{
			sharedValue.resetMinMax();
		}
		// Released only after the reset, so an update waiting in its spin lands in the emptied
		// element instead of being wiped by the reset.
		sharedValue.markClean();
		return result;				
	}
	
	public IRepository getInstance(ISharedElement instance) {
		return new SharedDataStructure(instance);
	}

	public void update(IUpdater updater, long value, long startTime, int hashcode)
	{
		//Spin until the shared value is acquired
		while(!sharedValue.markDirty())
		{			
		}
		updater.update(sharedValue, value, startTime);
		sharedValue.markClean();
	}
	
	/**
	 * Returns false on every call, so callers never skip this repository as unchanged.
	 */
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
	
	public ISharedElement getSharedElementInstance() {
		return kInstancer.getSharedElementInstance();
	}
	
	public void cleanup(boolean offerBack)
	{
		if(!offerBack)
		{
			reset();
		}
	}

	
}
