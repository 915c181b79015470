package com.dorratra.introscope.spec.metric;

/**
 * Metric meta data that is tracked over time.  This meta data has:
 * 
 * <ul>
 * 	<li>a persistent ID -- in the case where this meta data does not exist (or hasn't been persisted) an ID of -1 is used</li>
 * 	<li>an earliest time seen (an integer in seconds)</li>
 * 	<li>a latest time seen (an integer in seconds)</li>
 * </ul>
 */
public abstract class TrackedMetaData  {

	/**
	 * The ID used by instances when they do not have any meta data
	 */
    public static final int kInvalidID = -1;

	/**
	 * The persistent ID for this object -- if isPersistent() returns true, it is because this object has some
	 * persistent ID it knows about.
	 */
	private transient volatile int fPersistentID = kInvalidID;

	/**
	 * The earliest time that this resource (meta data) was seen.
	 */
	private transient int fLastSeenStart = Integer.MAX_VALUE;

	/**
	 * The latest time that this resource was seen.
	 */
	private transient int fLastSeenEnd = Integer.MIN_VALUE;
	
	
	/**
	 * Returns true if this object has a valid persistent ID associated with it.
	 * 
	 * @return true if a getPersistentID() call returns a value that is not an invalid ID
	 */
    public final boolean isPersistent() {
        // A negative ID other than -1 still counts as persistent.
        return (this.fPersistentID != kInvalidID);
    }

	/**
	 * Return the persistent ID -- will return an invalid ID if isPersistent() returns false.
	 *  
	 * @return the internal persistent ID
	 */
	public final int getPersistentID()  {
		return fPersistentID;
	}

	/**
	 * Set the persistent ID for this object.
	 * @param id the ID
	 */
    public final void setPersistentID(int id) {
		// The field is volatile, so an ID set by one thread is seen by readers in other threads
		// without extra locking.
		fPersistentID = id;    		
    }


	/**
	 * Get the earliest start time, in seconds, at which this object was seen
	 *  
	 * @return the earliest start time in seconds
	 */
	public final int getLastSeenStartTimeSec() {
		return fLastSeenStart;
	}

	/**
	 * Get the latest end time, in seconds, at which this object was seen
	 *  
	 * @return the latest end time in seconds
	 */
	public final int getLastSeenEndTimeSec() {
		return fLastSeenEnd;
	}

	/**
	 * Notice that this metric meta data was seen at some interval in time. <p>
	 * 
	 * This method is used to adjust the fields "fLastSeenStart" and "fLastSeenEnd".  When
	 * this method returns, <code>getLastSeenStartTimeSec()</code> will return the
	 * min of the value returned prior to this method call and 'startTimeSec' (in other words,
	 * the earlier start time).  Similarly, <code>getLastSeenEndTimeSec()</code>
	 * will return the max of the result prior to this call and the 'endTimeSec' parameter value.
	 * 
	 * @param startTimeSec the start of the interval for which this object was seen
	 * @param endTimeSec the end of the interval for which this object was seen
	 */
	public final void noticeExists(int startTimeSec, int endTimeSec) {
		//update the last seen start if this is earlier than what we know about
		if (startTimeSec < fLastSeenStart) {
			// The start begins at Integer.MAX_VALUE, so the first call always replaces it. Until
			// the first call, start > end marks "never seen".
			fLastSeenStart = startTimeSec;
		}
		// The end is handled independently of the start. A reversed interval such as (10, 5) is
		// stored as given without any check.
		if (endTimeSec > fLastSeenEnd) {
			fLastSeenEnd = endTimeSec;
		}
	}

}
