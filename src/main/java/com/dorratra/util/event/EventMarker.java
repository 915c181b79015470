/*
 * Identifies an event by a hierarchical index path. A master marker holds one index from its
 * generator, and each slave marker appends the next index counted by its parent, so the children
 * of marker 7 become 7.1, 7.2 and so on. Slaves inherit the parent's generator and timestamp.
 * Markers order lexicographically by that path, with a prefix sorting before its extensions, so
 * they can key sorted maps; equality and hashing also follow the path.
 */
package com.dorratra.util.event;

import com.dorratra.util.HashCodeUtils;

import java.util.Arrays;

public final class EventMarker implements Comparable
{
    private final EventMarkerGenerator fGenerator;
    private final EventMarker fParent;
    private final long fEventTimestamp;

    private final long fEventIndex;
    /**
     * Parent's path plus this marker's own index; a parent path of [7,2] with index 3 gives
     * [7,2,3].
     */
    private final long[] fFullIndex;
    /**
     * Index for the next child, starting at 1 and advanced under the marker's lock, so concurrent
     * slave creations get distinct indexes.
     */
    private long fNextSlaveEventIndex;

	static EventMarker createMasterEventMarker(EventMarkerGenerator generator, long eventTimestamp, long eventIndex)
    {
        return new EventMarker(generator, null, eventTimestamp, eventIndex);
    }
    
	static EventMarker createSlaveEventMarker(EventMarker eventMarker)
	{
		// A slave keeps its parent's generator and timestamp; only its path grows.
		return new EventMarker(eventMarker.fGenerator, eventMarker, eventMarker.getEventTimestamp(), eventMarker.getNextSlaveEventIndex());
	}
	
	private EventMarker(EventMarkerGenerator generator, EventMarker parent, long eventTimestamp, long eventIndex)
	{
		fGenerator = generator;
		fParent = parent;
		fEventTimestamp = eventTimestamp;
		fEventIndex = eventIndex;
        
        fFullIndex = calculateFullIndex(parent, eventIndex);
		
		fNextSlaveEventIndex = 1;
	}
    
    private long[] calculateFullIndex(EventMarker parent, long eventIndex)
    {
        final long[] parentFullIndex = (parent == null ? new long[0] : parent.fFullIndex);
        
        final long[] fullIndex = new long[parentFullIndex.length + 1];

        System.arraycopy(parentFullIndex, 0, fullIndex, 0, parentFullIndex.length);

        fullIndex[fullIndex.length - 1] = eventIndex;

        return fullIndex;
    }
	
	/**
	 * Post-increment: the first call returns 1, the next 2.
	 */
	private synchronized long getNextSlaveEventIndex()
	{
		return fNextSlaveEventIndex++;
	}

    public long getEventTimestamp()
    {
        return fEventTimestamp;
    }
	
	public boolean isMasterEventMarker() 
	{
		return (fParent == null);
	}
	
    public int compareTo(Object eventMarker)
    {
        if (this == eventMarker) return 0;
        
		final EventMarker otherEventMarker = ((EventMarker)eventMarker);

		// Markers from different generators are not meant to be compared; this is checked only
		// when assertions are enabled.
		assert this.fGenerator == otherEventMarker.fGenerator;
        
        // The first differing position decides: [7,2] sorts before [7,3]. When one path is a
        // prefix of the other, the shorter sorts first, so [7] comes before [7,1].
        final int minLength = Math.min(fFullIndex.length, otherEventMarker.fFullIndex.length);
        
        for (int i=0; i<minLength; i++)
        {
            final long internalIndex = fFullIndex[i];
            final long externalIndex = otherEventMarker.fFullIndex[i];
            
            if (internalIndex < externalIndex) {
                return -1;
            } else if (internalIndex > externalIndex) {
                return 1;
            }
        }
        
        if (fFullIndex.length < otherEventMarker.fFullIndex.length)
        {
            return -1;
        }
        else if (fFullIndex.length > otherEventMarker.fFullIndex.length)
        {
            return 1;
        }
        else
        {
            return 0;
        }
	}

    public boolean equals(Object eventMarker)
    {
    	if (eventMarker == this) return true;

    	if (eventMarker instanceof EventMarker)
        {
			final EventMarker otherEventMarker = ((EventMarker)eventMarker);
            
    		assert this.fGenerator == otherEventMarker.fGenerator;
            
			// Compares whole paths, so it agrees with compareTo returning 0.
			return Arrays.equals(this.fFullIndex, otherEventMarker.fFullIndex);
        }
        
		return false;
    }
    
    public int hashCode()
    {
    	// Built recursively over the parent chain from the indexes alone, so markers with equal
    	// paths get equal hashes, matching equals.
    	int result = (fParent == null ? 17 : fParent.hashCode());
    	
    	result = HashCodeUtils.accumulateHashCode(result, HashCodeUtils.hashLong(fEventIndex));

		return result;
    }
    
    /**
     * Joins the path with dots, parent first, for example "7.2.3".
     */
    private String generateFullIndex()
    {
    	String result = String.valueOf(fEventIndex);
    	if (fParent != null) result = fParent.generateFullIndex() + "." + result;
    	
    	return result;
    }
    
	public String toString()
	{
		return generateFullIndex();
	}
}
