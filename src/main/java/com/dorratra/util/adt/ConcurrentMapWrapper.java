package com.dorratra.util.adt;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A map wrapper that specifically supports lazy putIfAbsent 
 * Yap, as lazy as it gets, but that's the least of my worries here.
 * 
 *
 */
public class ConcurrentMapWrapper {

	final AtomicInteger estimateCount = new AtomicInteger();
	final ConcurrentHashMap map = new ConcurrentHashMap();
	final int kMaxCount;
	
	public ConcurrentMapWrapper(final int maxCount)
	{
		kMaxCount = maxCount;
	}
	
	public Object get(Object key)
	{
		return map.get(key);
	}
	

	public Object putIfAbsent(Object key, Object value) {
		//yup a real throttle, a little lazy and really, really inaccurate, but heck
		if(estimateCount.get() > kMaxCount)
		{
			return null;
		}
		final Object result = map.putIfAbsent(key, value); 
		if(result == null)
		{//yup estimates 
			estimateCount.incrementAndGet();
		}
		return result;
	}

	/**
	 * estimateCount is never decremented, so after enough inserts putIfAbsent refuses all further
	 * keys even when the map is emptied.
	 */
	public void remove(Object o) {
		//no revert here
		map.remove(o);
	}
	
	/**
	 * Well, this is just as out of sync as it can get without a revert to synchronize, I mean, I have a 
	 * CONCURRENT hash map right above my head, what is the worst a CPU can cost here???
	 * @return
	 */
	public int size()
	{
		return map.size();
	}
}
