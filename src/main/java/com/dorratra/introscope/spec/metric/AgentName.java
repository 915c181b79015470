/*
 * Holds a four-part agent name (domain, host, process, agent) as a canonical object. Every public
 * factory that builds or looks up a name reduces its input to the full process URL string and goes
 * through getFromCache. Under the pool's lock, getFromCache returns the existing instance or
 * parses, validates and registers a new one. Deserialized instances are replaced with the pooled
 * one by readResolve. Static helpers walk the pool to list persistent names, reset persistent IDs
 * and count entries.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.isengard.data.IIsengardCachedData;
import com.dorratra.isengard.data.IIsengardReadResolve;
import com.dorratra.util.adt.CanonicalObjectPool;
import com.dorratra.util.adt.CanonicalObjectPoolWithKey;
import com.dorratra.util.adt.IObjectFilter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;

public final class AgentName extends TrackedMetaData
	implements Externalizable, IIsengardReadResolve, IIsengardCachedData
{
	public static final AgentName[] kEmptyAgentNameArray =
			new AgentName[0];
	private static final long serialVersionUID = -4599803499274215978L;

	/**
	 * Pool keyed by the full process URL; lookups and inserts are done while synchronized on it.
	 */
	private static final CanonicalObjectPoolWithKey sCache =
		new CanonicalObjectPoolWithKey();
    
	private AgentNameParser fProcessParser;
	/**
	 * The path from the host segment (index 1) onward, computed once in the constructor.
	 */
	private String fProcessURLWithoutDomain;
	/**
	 * Defaults to "default" and changes only through setSocketType; writeExternal does not write
	 * it.
	 */
	private String fSocketType = "default";
	
	//
	// Constructors:
	//
    
	public AgentName() {
	}
	
	private AgentName( String processURL ) throws BadlyFormedNameException
	{
		this( new AgentNameParser( processURL ) );
	}
	
	private AgentName( AgentNameParser processParser )
	{
		fProcessParser = processParser;
		fProcessURLWithoutDomain = fProcessParser.getSuffixStartingWithSegmentN(1);
	}
	
	//
	// Public API:
	//
	
	public String getProcessURLWithoutDomain() {
		return fProcessURLWithoutDomain;
	}

	public String getProcessURL()
	{
		String url = fProcessParser.getEntireString();
		// The parser's string is passed through CanonicalObjectPool.getCanonicalString, and that
		// call's result is returned instead.
		url = CanonicalObjectPool.getCanonicalString( url );
		return url;
	}
	
	public String getSegment( int segmentN )
	{
		return fProcessParser.getSegment( segmentN );
	}

	public String getDomain() {
		// The segment indices come from AgentNameParser, whose validation demands exactly four
		// segments, so indices 0 to 3 exist on a validated name.
		return getSegment( AgentNameParser.kDomainSegmentIndex );
	}

	public String getHost() {
		return getSegment( AgentNameParser.kHostSegmentIndex );
	}
	
	public String getProcess() {
		return getSegment( AgentNameParser.kProcessSegmentIndex );
	}
	
	public String getAgentName() {
		return getSegment( AgentNameParser.kAgentNameSegmentIndex );
	}
	
	public AgentNameParser getProcessParser()
	{
		return fProcessParser;
	}
	
	public void setSocketType( String socketType ) {
		fSocketType = socketType;
	}
	public String getSocketType() {
		return fSocketType;
	}
    
	public String toString()
	{
		return getProcessURL();
	}

	//
	// IIsengard support:
	//
	
	public Object readResolve() throws ObjectStreamException {
		// Swaps the deserialized instance for the canonical one with the same URL; on a pool miss
		// the URL is parsed and validated again to build it.
		return getFromWireData( fProcessParser );
	}
	
	//
	// Externalizable support:
	//
	
	public void writeExternal(ObjectOutput out) throws IOException
	{
		fProcessParser.smartWriteExternal( out );
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException
	{
		fProcessParser = AgentNameParser.smartReadExternalAgentNameParser( in );
	}
	
	//
	// Private support:
	//

	private static AgentName lookupFromCacheNonSync( String processURL )
	{
		return (AgentName) sCache.getCanonicalObject( processURL );
	}

	private static AgentName putIntoCacheNonSync( String processURL,
		AgentName processToCache ) 
	{
		return (AgentName) sCache.getCanonicalObject( processURL,
			processToCache );
	}

	private static AgentName getFromCache( String processURL ) throws BadlyFormedNameException
    {
		if (processURL == null) {
			// A null URL is treated as the empty string so it can serve as a pool key.
			processURL = "";
		} 

		synchronized (sCache) {
			AgentName result = lookupFromCacheNonSync( processURL );
			if ( result == null ) {
				// The new AgentName is built, and its name validated, before the pool sees it, so
				// a bad name throws and nothing is cached.
				result = putIntoCacheNonSync( processURL, new AgentName( processURL ) );
			}
			return result;
		}
    }

	private static AgentName getAgentNameFromCache( AgentNameParser processParser )
		throws BadlyFormedNameException
	{
		// Only the parser's joined string is used; on a miss, getFromCache parses that string
		// again to build the instance.
		return getFromCache( processParser.getEntireString() );
	}
    
	public static AgentName getAgentName( String processURL )
		throws BadlyFormedNameException
    {
    	return getFromCache( processURL );
    }

	public static AgentName getAgentName( String domain, String host,
		String process, String agent ) throws BadlyFormedNameException
	{
		// The segment order must match AgentNameParser's indices: domain 0, host 1, process 2,
		// agent 3.
		String[] processArray = new String[] {
			domain, host, process, agent };

		return getAgentNameFromCache( new AgentNameParser(processArray) );
	}

	public static AgentName getAgentName( String[] atomizedProcess )
		throws BadlyFormedNameException
	{
		return getAgentName( atomizedProcess, 0, atomizedProcess.length );
	}

	public static AgentName getAgentName( String[] atomizedProcess,
		int segmentStart, int segmentCount ) throws BadlyFormedNameException
    {
		return getAgentNameFromCache( new AgentNameParser(
			atomizedProcess, segmentStart, segmentCount ) );
    }
    
    public static AgentName getAgentName( AgentName existingProcess )
    {
    	// Instances are canonical, so the argument is returned as is.
    	return existingProcess;
    }

    private static AgentName getAgentName( AgentNameParser processURL )
    	throws BadlyFormedNameException
    {
    	return getAgentNameFromCache( processURL );
    }
    
    public static AgentName[] getPersistentAgentNames() {
        synchronized (sCache) {
            // Taken under the pool lock so the snapshot is consistent with concurrent inserts;
            // only entries whose isPersistent() is true are kept.
            final AgentName[] persistentAgentNames = (AgentName[]) sCache.toArray( new IObjectFilter() {
                public boolean matches( final Object candidate )
                {
                    return ( (AgentName) candidate ).isPersistent();
                }
            }, new AgentName[0] );
            
            return persistentAgentNames;
        }
    }
    
    /**
     * From a refAgent 'fullPath', this method will find the index of the pivot
     * char for the given separator.
     * 
     * <p>
     * For example: <br>
     * fullPathName = 'Manager|WS1|Process PI|Agent PI|Baseline|Development'
     * Separator char = | <br>
     * Pivot for | = 4 trailer = Baseline|Development
     * 
     * @param fullPath refAgent fullName.
     * @param trailingSeparator pivot character position.
     * @return the index of the separator for the given pivot in this
     *         refAgentsName.
     */
    public static int findIndexOfPivotSeparatorInFullPath( final String fullPath, final String trailingSeparator )
    {
        // Skips the first three '|' characters, then searches for trailingSeparator after the
        // third. For "Manager|WS1|Process PI|Agent PI|Baseline|Development" with "|", the bars sit
        // at 7, 11 and 22, so the search starts at 23 and returns 31. That is the bar after "Agent
        // PI", with "Baseline|Development" beyond it. The method returns -1 when fewer than three
        // bars exist or trailingSeparator does not occur after them.
        int startIndex = fullPath.indexOf( "|" );
        if ( startIndex == -1 )
        {
            return -1;
        }
        startIndex = fullPath.indexOf( "|", startIndex + 1 );
        if ( startIndex == -1 )
        {
            return -1;
        }
        startIndex = fullPath.indexOf( "|", startIndex + 1 );
        if ( startIndex == -1 )
        {
            return -1;
        }
        startIndex = fullPath.indexOf( trailingSeparator, startIndex + 1 );

        return startIndex;
    }
	
    /**
	 * @param processParser - the name of the persistent object
	 * @return the persistent object
	 */
	private static AgentName getFromWireData( AgentNameParser processParser )
		throws InvalidObjectException
	{
		try {
			return getAgentName( processParser );
		} catch (BadlyFormedNameException bfne) {
			throw new InvalidObjectException( "Bad AgentName name" );
		}
	}
	
	/**
	 * For debugging purposes only: clears the unique ID of all
	 * AgentName instances.
	 */
	public static void DEBUG_clearAllCachedIDs() {
		synchronized (sCache) {
			AgentName[] processNames =
				(AgentName[]) sCache.toArray( new AgentName[0] );
			for( int processI = 0; processI < processNames.length; processI++ ) {
				// Sets each pooled name's persistent ID to kInvalidID while holding the lock.
				processNames[ processI ].setPersistentID( kInvalidID );
			}
		}
	}
	
	public static int getNumberAgentNames() {
		// Counts distinct URLs held in the pool.
		return sCache.size();
	}

	/**
	 * Returns the hash code for the actual URL of this process name.
	 * @return the hash code of the underlying process name.
	 */
	public int getProcessURLHashCode()
	{
		return fProcessParser.hashCode();
	}

}
