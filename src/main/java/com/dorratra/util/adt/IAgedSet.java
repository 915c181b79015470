/*
 * Object-keyed set with aged add, aged containment and removal, plus startAging, which takes a
 * heartbeat, a max age and a frequency.
 */
package com.dorratra.util.adt;

import com.dorratra.util.heartbeat.IntervalHeartbeat;

public interface IAgedSet {

	public boolean addAged(Object key);
		
	public Object remove(Object key);
	
	public boolean containsAged(Object key);
	
	public void startAging(IntervalHeartbeat beat, long maxAge, long agingFrequency);
	
}
