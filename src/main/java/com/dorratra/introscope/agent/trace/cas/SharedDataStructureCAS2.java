/*
 * Keeps one element, obtained from the given instance's getCASInstance, and changes it in place
 * with no lock or spin of its own, so any consistency between concurrent updates and reads rests
 * on that element. kInstancer gives the consume-on-read flag and fresh empty elements through
 * getSharedElementInstance. offer and get throw, so callers work only through update and read. A
 * read merges the shared element into a result, then resets it fully or only its bounds.
 */
package com.dorratra.introscope.agent.trace.cas;

/**
 * Repository over a single CAS based shared element that is updated in place.
 */
public class SharedDataStructureCAS2 implements IInstanceFactoryRepository
{
	private final ICASSharedElement sharedValue;
	private final ICASSharedElement kInstancer;
	
	public SharedDataStructureCAS2(ICASSharedElement instance)
	{
		kInstancer = instance;
		sharedValue = kInstancer.getCASInstance();
	}
	
	public void offer(ISharedElement offered) {
		throw new RuntimeException("Method offer is not implemented");
	}
	
	public String toString()
	{
		return Thread.currentThread().getName() + " value = " + sharedValue; 
	}
	
	public ISharedElement get()
	{
		throw new RuntimeException("Method offer is not implemented");	
	}
	
	public void reset()
	{
		sharedValue.reset();		
	}

	public ISharedElement read()
	{
		// The empty result comes from the shared element here, while this repository's own
		// getSharedElementInstance takes it from kInstancer.
		ISharedElement result = sharedValue.getSharedElementInstance();
		
		return read(result);
	}
	
	/**
	 * Merges the shared value into result, then resets the shared value or its bounds.
	 */
	public ISharedElement read(ISharedElement result)
	{
		boolean shouldBeConsumedOnRead = kInstancer.shouldBeConsumendOnRead();		
				
		result.merge(sharedValue);
		if(shouldBeConsumedOnRead)
		{
			sharedValue.reset();
		}
		else
		{
			sharedValue.resetMinMax();
		}
		return result;				
	}
	
	public IRepository getInstance(ISharedElement instance) {
		return new SharedDataStructure(instance);
	}

	public void update(IUpdater updater, long value, long startTime, int hashcode)
	{
		updater.update(sharedValue, value, startTime);		
	}
	
	/**
	 * Returns false on every call, so this repository counts as changed at each harvest.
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
