package com.dorratra.util.adt;

import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is the thread that handle the cleaning up of the cache in the 
 * defined frequencies. The cleanup is based on the occurrences of times 
 * each entry is called and the basic assumption here is that the fewer 
 * occurrences called the less the related entry is used.
 * @param <K>
 * @param <V>
 */
class LeastRecentlyUsedCleaner<K,V> extends WaitAndExecuteBehavior {
	private final ConcurrentLRUAgingHashMap<K, V> map;
	private int lowerbound;
	private int upperbound;
	private final Object behaviorKillLock = new Object(); 

	public LeastRecentlyUsedCleaner(ConcurrentLRUAgingHashMap<K, V> map, IntervalHeartbeat register, long wait, int upperbound, int lowerbound, String name) {
		super(register, wait, name);
		this.map = map;
		this.lowerbound = lowerbound;
		this.upperbound = upperbound;
	}

	/**
	 * Reinitializes the map once its usage counters reached the maximum, 
	 * otherwise removes the least used entries down to the lower bound 
	 * when the size has reached the upper bound.
	 */
	protected boolean execute(){
		// Once a usage counter has hit its maximum the map is rebuilt instead of trimmed; the
		// result of reInit is reported as this run's outcome.
		if(map.ismaxUsedCount.get())
			return map.reInit();
		if (map.size() >= upperbound) {
			synchronized(behaviorKillLock){
				// Example: size 120 with lower bound 100 removes the 20 least used entries. Size
				// is read again here, so entries added since the check are included.
				int blockClear = map.size() - lowerbound;
				// entries sorted by ascending usage count
				ArrayList templist = new ArrayList(map.entrySet());
				Collections.sort(templist, new Comparator<Map.Entry<K, UsedCounterValue<V>>>() {
					public int compare(Map.Entry<K, UsedCounterValue<V>> o1, Map.Entry<K, UsedCounterValue<V>> o2) {
					  
						AtomicInteger x = o1.getValue().usedCount;
						AtomicInteger y = o2.getValue().usedCount;
						// Counts are read while other threads may still raise them, so the order
						// is only approximate.
						if (x.longValue() < y.longValue()) {
							return -1;
						}
						if (x.longValue() > y.longValue()) {
							return 1;
						}
						return 0;
					}

				});

				
				int i = 0;
				for(Iterator<Map.Entry<K, UsedCounterValue<V>>> iterator = templist.iterator();iterator.hasNext();){
					if(i==blockClear) break;
					map.remove(iterator.next().getKey());
					i++;
				}		
			}
			return true;
		}
		return false;
	}
}
