package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

/**
 * A concurrent (to some extent) set. Just a wrapper around a properly configured 
 * ConcurrentAgingThreadLocalHashMap. 
 * 
 *
 */
public class ConcurrentSet extends ConcurrentAgingThreadLocalHashMap<Object, Boolean> implements IAgedSet{

	/**
	 * Every member maps to the same value; only key presence matters.
	 */
	private static final Boolean kStaticValue = Boolean.TRUE;
	
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a Map with an intelligent aging behavior and with several configuration options regarding the map functionality/behavior <br>
	 * <b>NOTE:</b> Do not overwrite the values in this map from both threads, without aging in between !!!<br>
	 * Also - use with care, and concentrate on reducing implementation bugs
	 * @param beat The master heartbeat that should beat the aging process
	 * @param feedback The feedback service with which all exceptions in this constructors scope are updated with-in this scope
	 * @param useThreadLocal If this paramter turned true, the map makes sure the same entries are available on each thread.
	 * @param agingTime The aging time. anything before this gets cleans
	 * @param updateAgingFrequency How much time to wait between aging cycles
	 */
	public ConcurrentSet(IntervalHeartbeat beat,
			IModuleFeedbackChannel feedback, boolean useThreadLocal,
			long agingTime, long updateAgingFrequency) {
		super(beat, feedback, useThreadLocal, agingTime, updateAgingFrequency);
	}

	/**
	 * Constructs a Map with just the default aging behavior, with or without the thread locals depending on the input provided <br>
	 * <b>NOTE:</b>Do not overwrite the values in this map from both threads, without aging in between !!!<br>
	 * Also - use with care, and concentrate on reducing implementation bugs
	 * @param feedback The feedback service with which all exceptions in this constructors scope are updated with-in this scope
	 * @param useThreadLocal If this paramter turned true, the map makes sure the same entries are available on each thread.
	 */
	public ConcurrentSet(IModuleFeedbackChannel feedback,
			boolean useThreadLocal) {
		super(feedback, useThreadLocal);
	}

	public boolean addAged(Object value) {
		// True only when the value was not already present, assuming putAged returns the previous
		// value.
		return putAged(value, kStaticValue) == null;
	}

	public boolean containsAged(Object value) {
		// Presence is checked through the map, so a member removed by aging is no longer reported.
		return containsKey(value);
	}

}
