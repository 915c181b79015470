/*
 * Contract for a shared metric store. Writers offer elements or update them through an IUpdater, a
 * harvester reads the merged result, and reset or cleanup clears state. ListSharedDataStructure
 * implements it with a concurrent queue and an atomic reference to the last published value.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface IRepository {

	public interface IRepositorySustainabilityCallback {

		public void onRead(int metricsRead);
	}

	public void offer(ISharedElement element);

	public ISharedElement get();

	//Lets the calling thread update the shared value itself through the given updater.
	public void update(IUpdater updater, long value, long startTime, int hashcode);

	public void update(IUpdater updater, long value, long startTime, long endTime);

	public ISharedElement read(ISharedElement holder);

	public ISharedElement read();

	/**
	 * ListSharedDataStructure ignores this callback and does a plain read.
	 */
	public ISharedElement read(IRepositorySustainabilityCallback callback);

	public void reset();

	public void cleanup(boolean notifyPublished);

	public boolean hasNotChanged();

	public boolean shouldBeHarvested();

}
