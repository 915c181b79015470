package com.dorratra.util.adt;

import java.util.Map;

/**
 * <p>Describes the behaviour of a Map with a fixed capacity.</p>
 * 
 */
public interface ICappedMap {
	/**
	 * Applied to each entry by iterateThrougEntries.
	 */
	public interface IOperateOnEntry{
		void doOnEntry(Map.Entry entry);
	}
	/**
	 * Receives each entry the map removes; it is registered with setCallback.
	 */
	public interface IOnEntryRemovedListener{
		void onEntryRemoved(Map.Entry entry);
	}
	/**
	 *  @param callback a listener for the event that an entry has been removed.
	 */
	public void setCallback(IOnEntryRemovedListener callback);
	public void iterateThrougEntries(IOperateOnEntry operation);
}
