/*
 * Represents a '|'-separated metric path as a canonical object. Each public factory builds or
 * validates an AgentMetricPrefixParser and then goes through getFromCache, which returns the
 * pooled instance for that entire path string or creates and registers one under the pool's lock.
 * Because the class does not override equals, path equality is object identity, and the pooling
 * makes equal path strings built through the factories share one instance. Deserialized instances
 * are swapped for the pooled one by readResolve, while path queries and the CharSequence methods
 * delegate to the held parser.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.isengard.data.IIsengardReadResolve;
import com.dorratra.util.adt.CanonicalObjectPoolWithKey;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;

public final class AgentMetricPrefix
	implements Externalizable, IIsengardReadResolve, CharSequence
{
	public static final AgentMetricPrefix[] kEmptyAgentMetricPrefixArray =
			new AgentMetricPrefix[0];
	private static final long serialVersionUID = 6039670718848422688L;
	/**
	 * Holds the parsed segments; every path query reads it, and it is the only state written on
	 * the wire.
	 */
	private AgentMetricPrefixParser fPathParser;
	
	/**
	 * Static pool keyed by the entire path string; the lookup-and-insert paths run while
	 * synchronized on this object.
	 */
	private static CanonicalObjectPoolWithKey sPathCache =
		new CanonicalObjectPoolWithKey();
	
	//
	// Constructors:
	//

	public AgentMetricPrefix()
	{
	}
	
	/**
	 * Premise: cache has been locked by caller.
	 * @param pathString
	 * @throws BadlyFormedNameException
	 */
	private AgentMetricPrefix( String pathString )
		throws BadlyFormedNameException
	{
		fPathParser = new AgentMetricPrefixParser( pathString );
	}
	
	private AgentMetricPrefix( AgentMetricPrefixParser parser )
		throws BadlyFormedNameException
	{
		fPathParser = parser;
	}
	
	//
	// Public API:
	//
	
	public boolean isEmpty() {
		return fPathParser.isEmpty();
	}

	public String getPathURL()
	{
		return fPathParser.getEntireString();
	}
	
	public String getSegment( int segmentIndex )
	{
		return fPathParser.getSegment( segmentIndex );
	}

	public String getLastSegment()
	{
		// The last index is the count minus one, so for "A|B|C" this asks for segment 2.
		return getSegment( getSegmentCount() - 1 );
	}

	public int getSegmentCount()
	{
		return fPathParser.getSegmentCount();
	}
	
	public String getPrefixStringIncludingSegmentN( int maxSegmentIndex )
	{
		return fPathParser.getPrefixIncludingSegmentN( maxSegmentIndex );
	}

	public String getPrefixStringStartingWithSegmentN( int startingSegmentIndex )
	{
		return fPathParser.getSubSegment( startingSegmentIndex );
	}

	/**
	 * Retrieves the prefix PATH, starting from the first (root) segment 
	 * and including all segments up to and including the indicated segment.  
	 * 
	 * @param maxSegmentIndex
	 * @return the resulting prefix path
	 */
	public AgentMetricPrefix getPrefixPathIncludingSegmentN( int maxSegmentIndex )
	{
		try {
			// Goes back through the pool, so the result is the canonical instance. The checked
			// BadlyFormedNameException is rethrown as InternalException, which must be unchecked
			// because this method declares no throws clause.
			return getAgentMetricPrefix( getPrefixStringIncludingSegmentN( maxSegmentIndex ) );
		} catch (BadlyFormedNameException bfne) {
			throw new InternalException( bfne );
		}
	}

	protected AgentMetricPrefixParser getPathParser()
	{
		return fPathParser;
	}
	
	public String toString()
	{
		return getPathURL();
	}
	
	public boolean startsWith( AgentMetricPrefix pathPrefix )
	{
		// The count is checked first, so a prefix with more segments than this path is rejected
		// before its segments are asked for. Whole segment text is then compared: "A|B|C" starts
		// with "A|B" but not with "A|Bx", because the first two segments joined give "A|B".
		return (getSegmentCount() >= pathPrefix.getSegmentCount()) &&
			getPrefixStringIncludingSegmentN( pathPrefix.getSegmentCount() -1 ).
				equals( pathPrefix.getPathURL() );
	}
	
	//
	// Isengard support:
	//
	
	public Object readResolve() throws ObjectStreamException {
		// Replaces the freshly read instance with the pooled one for the same path string, so
		// identity comparisons keep working after deserialization.
		return getFromWireData( fPathParser );
	}

	//
	// Externalizable support:
	//
	
	public void writeExternal(ObjectOutput out) throws IOException
	{
		fPathParser.smartWriteExternal( out );
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException
	{
		fPathParser = AgentMetricPrefixParser.smartReadExternalESEPathParser( in );
	}

	/**
	 * Computes a string that represents the entire path after composing the prefix
	 * and suffix paths.  Takes into account whether the prefix and/or suffix are 
	 * empty or not.
	 * 
	 * @param prefixPath
	 * @param suffixPath
	 * @return the aggregated name.
	 */
	static String computeAggregatePathString( AgentMetricPrefix prefixPath,
		AgentMetricPrefix suffixPath )
	{
		// The '|' joint is added only when both sides are non-empty, so neither an empty prefix
		// nor an empty suffix leaves a stray separator. For example, "A|B" and "C" give "A|B|C",
		// while an empty prefix with "C" gives "C".
		if (prefixPath.isEmpty()) {
			return suffixPath.getPathURL();
		} else if ( suffixPath.isEmpty()) {
			return prefixPath.getPathURL();
		} else {
			return prefixPath.getPathURL() + "|" + suffixPath.getPathURL();
		}
	}
	
	static String computeAggregatePathString( AgentMetricPrefix prefixPath, String suffixPath )
	{
		if (prefixPath.isEmpty()) {
			return suffixPath;
		} else if ( suffixPath == null || suffixPath.length() == 0) {
			return prefixPath.getPathURL();
		} else {
			return prefixPath.getPathURL() + "|" + suffixPath;
		}
	}
	
	static String computeAggregatePathString( String prefixPath, AgentMetricPrefix suffixPath )
	{
		// Same rule with the string on the prefix side: null or zero-length means empty.
		if (prefixPath == null || prefixPath.length() == 0) {
			return suffixPath.getPathURL();
		} else if ( suffixPath.isEmpty()) {
			return prefixPath;
		} else {
			return prefixPath + "|" + suffixPath.getPathURL();
		}
	}
	
	//
	// Private support:
	//

	/**
	 * @param pathParser
	 * @return the ESE path object corresponding to this path
	 */
	private static AgentMetricPrefix getFromWireData(
		AgentMetricPrefixParser pathParser )
			throws InvalidObjectException
	{
		try {
			return getAgentMetricPrefix( pathParser );
			
		} catch (BadlyFormedNameException bfne) {
			// Maps the checked name error onto InvalidObjectException, an ObjectStreamException
			// subtype, which is what readResolve declares.
			throw new InvalidObjectException( "Bad ESEPath name" );
		}
	}

	/**
	 * Synchronize on the cache BEFORE calling this method.
	 * 
	 * @param pathURL
	 * @return
	 */
	private static AgentMetricPrefix lookupFromCacheNonSync( String pathURL )
	{
		// Lookup only; a miss returns null and adds nothing.
		return (AgentMetricPrefix) sPathCache.getCanonicalObject( pathURL );
	}
	
	/**
	 * Synchronize on the cache BEFORE calling this method.
	 * 
	 * @param pathParser
	 * @return
	 */
	private static AgentMetricPrefix lookupFromCacheNonSync(
		AgentMetricPrefixParser pathParser )
	{
		return lookupFromCacheNonSync( pathParser.getEntireString() );
	}

	private static AgentMetricPrefix getFromCache( String pathURL )
		throws BadlyFormedNameException
	{
		// Lookup and insert run under one lock, so two threads asking for the same missing path
		// cannot each register a different instance.
		synchronized (sPathCache) {
			AgentMetricPrefix result = lookupFromCacheNonSync( pathURL );
			if (result == null) {
				// On a miss, new AgentMetricPrefix(pathURL) is built before the pool is touched,
				// so a badly formed name throws and nothing is cached.
				result = addToCacheNonSync( pathURL );
			}
			return result;
		}
	}

	/**
	 * @param pathParser the parsed path to look up
	 * @return the agent metric prefix associated with this path in the cache
	 */
	protected static AgentMetricPrefix getFromCache( AgentMetricPrefixParser pathParser )
		throws BadlyFormedNameException 
	{
		synchronized(sPathCache) {
			AgentMetricPrefix result = lookupFromCacheNonSync( pathParser );
			if (result == null) {
				result = addToCacheNonSync( pathParser );
			}
			return result;
		}
	}

	/**
	 * Synchronize on the cache BEFORE calling this method.
	 * 
	 * @param pathURL
	 * @return
	 * @throws BadlyFormedNameException
	 */
	private static AgentMetricPrefix addToCacheNonSync( String pathURL )
		throws BadlyFormedNameException
	{
		// The candidate is handed to the pool with its key, and the instance the pool returns is
		// taken as the canonical result.
		return (AgentMetricPrefix) sPathCache.getCanonicalObject( pathURL,
			new AgentMetricPrefix( pathURL ) );
	}
	
	/**
	 * Synchronize on the cache BEFORE calling this method.
	 * 
	 * @param pathParser
	 * @return
	 * @throws BadlyFormedNameException
	 */
	private static AgentMetricPrefix addToCacheNonSync( AgentMetricPrefixParser pathParser )
		throws BadlyFormedNameException
	{
		// Keyed by the parser's entire string, the same key the string lookups use, so a path
		// built from segments and one built from its text share one entry.
		return (AgentMetricPrefix) sPathCache.getCanonicalObject(
			pathParser.getEntireString(),
			new AgentMetricPrefix( pathParser ) );
	}

	public static AgentMetricPrefix getRootAgentMetricPrefix() {
		try {
			// The root is the entry keyed by the empty path string. The checked exception becomes
			// an UnexpectedExceptionError, so callers need not handle it.
			return getFromCache( "" );
		} catch (BadlyFormedNameException e) {
			// Should never happen...
			throw new UnexpectedExceptionError( "Unable to get the root agent metric prefix" );
		}
	}
	
	public static AgentMetricPrefix getAgentMetricPrefix( String pathString )
		throws BadlyFormedNameException
	{
		return getFromCache( pathString );
	}

	public static AgentMetricPrefix getAgentMetricPrefix( String[] segmentArray )
		throws BadlyFormedNameException
	{
		return getAgentMetricPrefix( segmentArray, 0, segmentArray.length );
	}
	
	public static AgentMetricPrefix getAgentMetricPrefix( String[] segmentArray,
		int segmentOffset, int segmentCount )
			throws BadlyFormedNameException
	{
		AgentMetricPrefixParser parser = new AgentMetricPrefixParser(
			segmentArray, segmentOffset, segmentCount );
		// The parser validates the segments in its constructor before the pool is consulted.
		return getFromCache( parser );
	}

	public static AgentMetricPrefix getAgentMetricPrefix( AgentMetricPrefix existingPath )
	{
		// Returns the argument itself; since instances are canonical, there is nothing to copy or
		// look up.
		return existingPath;
	}

	public static void verifyValidResource( String resourceName )
		throws BadlyFormedNameException
	{
		// Builds a parser only for the validation its constructor runs; the parser is discarded
		// and nothing is added to the pool.
		new AgentMetricPrefixParser( resourceName );
	}
	
	public static AgentMetricPrefix getAgentMetricPrefix( AgentMetricPrefix prefixPath,
		AgentMetricPrefix suffixPath ) throws BadlyFormedNameException
	{
		// The joined path is validated as a whole and then looked up under that combined string.
		AgentMetricPrefixParser parser = new AgentMetricPrefixParser(
			prefixPath, suffixPath );
		return getFromCache( parser );
	}

	public static AgentMetricPrefix getAgentMetricPrefix( AgentMetricPrefix prefixPath,
		String suffixPathString ) throws BadlyFormedNameException
	{
		AgentMetricPrefixParser parser = new AgentMetricPrefixParser(
			prefixPath, suffixPathString );
		return getFromCache( parser );
	}

    private static AgentMetricPrefix getAgentMetricPrefix( AgentMetricPrefixParser pathParser )
        throws BadlyFormedNameException
    {
        return getFromCache( pathParser );
    }
    
    //
    // CharSequence implementation
    //
    
	public char charAt(int index)
	{
		// The CharSequence methods delegate to the parser's text rather than to a separate copy of
		// the path.
		return fPathParser.charAt( index );
	}

	public int length()
	{
		return fPathParser.length();
	}

    public CharSequence subSequence(int start, int end)
    {
        return fPathParser.subSequence( start, end );
    }
}
