package com.dorratra.rave.agent.cache;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

/**
 * A Key/Value caching interface
 * <BR />
 *
 */
public interface IRaveContentCache {

	/**
	 * Retrieve the value associated with a key, from the cache.
	 * <BR />
	 * @param key, to store or retrieve cached data
	 * @return if present, the value currently stored for the key
	 */
	Serializable get(Serializable key);
	
	/**
	 * Return the keyset for this cache.
	 * <BR />
	 * @return set of keys
	 */
	Set keySet();

	/**
	 * Return the values stored in this cache.
	 * <BR />
	 * @return collection of values
	 */
	Collection values();

}
