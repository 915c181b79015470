package com.dorratra.rave.agent.cache;

import java.io.Serializable;

/**
 * A full Key/Value caching interface
 * <BR />
 *
 */
public interface IRaveContentFullCache extends IRaveContentCache {

	/**
	 * Cache the value associated with a key  
	 * <BR />
	 * @param key, to store the cached data
	 * @param value, to be cached at this key
	 */
	void set(Serializable key, Serializable value);
	
	/**
	 * Remove the value associated with a key  
	 * <BR />
	 * @param key, to be removed
	 */
	void remove(Serializable key);
	
	/**
	 * Remove everything  
	 * <BR />
	 */
	void clear();
	
	/**
	 * Check if cache content changed since last commit  
	 * <BR />
	 * @return true if cache content changed since last commit 
	 */
	public boolean dirty();
}
