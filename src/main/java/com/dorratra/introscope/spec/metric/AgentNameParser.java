/*
 * Parses and validates an agent name made of exactly four '|'-separated segments: domain, host,
 * process and agent, at the indices given by the constants. Every constructor that takes input
 * runs validate after the superclass has received it, and a failure throws
 * BadlyFormedNameException with the "Agent_Name_Is_Badly_Formed" message key. The no-argument
 * constructor skips validation and is used by smartReadExternalAgentNameParser, which fills the
 * new instance from a stream.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class AgentNameParser extends StringParser
{
	private static final long serialVersionUID = 5629842145261737403L;
	
	static final int kDomainSegmentIndex = 0;
	static final int kHostSegmentIndex = 1;
	static final int kProcessSegmentIndex = 2;
	static final int kAgentNameSegmentIndex = 3;
	/**
	 * The only segment count validate accepts; a three-segment name such as "D|H|P" is rejected.
	 */
	public static final int kSegmentCount = 4;
	
	//
	// Constructors:
	//

	public AgentNameParser( String fullName ) throws BadlyFormedNameException
	{
		super( '|', fullName );
		validate();		
	}

	public AgentNameParser( String[] path )
		throws BadlyFormedNameException
	{
		super( '|', path );
		validate();		
	}

	public AgentNameParser( String[] path, int start, int length )
		throws BadlyFormedNameException
	{
		super( '|', path, start, length );
		validate();		
	}

	public AgentNameParser()
	{
	}
	
	//
	// Private support:
	//

	private void validate() throws BadlyFormedNameException
	{
		// The count is checked first, so the segment loop below can index 0 to 3 without running
		// past the end.
		if (getSegmentCount() != kSegmentCount) {
			ILocalizableMessage message = new FormattedLocalizableMessage(
				"Agent_Name_Is_Badly_Formed",
				getEntireString(),
				false );
			throw new BadlyFormedNameException(
				"wrong number of segments in: " + getEntireString(),
				message );
		}
		for( int segmentI = 0; segmentI < kSegmentCount; segmentI++ )
			validateSegment( getSegment( segmentI ) );
	}

	private void validateSegment( String segment ) throws BadlyFormedNameException
	{
		// Null, empty, '|' and ':' each fail here; the exception text gives the whole name rather
		// than the offending segment.
		if (segment == null) {
			ILocalizableMessage message = new FormattedLocalizableMessage(
				"Agent_Name_Is_Badly_Formed",
				getEntireString(),
				false );
			throw new BadlyFormedNameException(
				"null segment in: " + getEntireString(),
				message );
		}

		if ( segment.length() == 0) {
			ILocalizableMessage message = new FormattedLocalizableMessage(
				"Agent_Name_Is_Badly_Formed",
				getEntireString(),
				false );
			throw new BadlyFormedNameException(
				"empty segment in: " + getEntireString(),
				message );
		}
		if ( segment.indexOf( "|" ) != -1 ) {
			ILocalizableMessage message = new FormattedLocalizableMessage(
				"Agent_Name_Is_Badly_Formed",
				getEntireString(),
				false );
			throw new BadlyFormedNameException(
				"illegal character in: " + getEntireString(),
				message );
		}
		if ( segment.indexOf( ':' ) != -1 ) {
			ILocalizableMessage message = new FormattedLocalizableMessage(
				"Agent_Name_Is_Badly_Formed",
				getEntireString(),
				false );
			throw new BadlyFormedNameException(
				"illegal character in: " + getEntireString(),
				message );
		}
	}

	//
	// Externalizable support:
	//

	public final void smartWriteExternal(ObjectOutput out) throws IOException
	{
		super.smartWriteExternal( out );
	}
	
	public static AgentNameParser smartReadExternalAgentNameParser(
		ObjectInput in ) throws IOException, ClassNotFoundException
	{
		// No validation happens here. readExternal fills the state, and AgentName.readResolve
		// validates the name when it has to build a new pooled instance.
		AgentNameParser newInstance = new AgentNameParser();
		newInstance.readExternal( in );
		return newInstance;
	}
}
