/*
 * Parses and validates a metric path whose segments are separated by '|', rejecting any segment
 * that is null, empty, or contains '|' or ':'. Each constructor that takes input calls validate
 * after the superclass has received it. The prefix/suffix constructors first join their two parts
 * with AgentMetricPrefix.computeAggregatePathString. The no-argument constructor skips validation
 * and is used by smartReadExternalESEPathParser, which fills the new instance from a stream.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

final class AgentMetricPrefixParser  extends StringParser
{
	private static final long serialVersionUID = -6149192976402019754L;
	
	//
	// Constructors:
	//

	public AgentMetricPrefixParser( String fullName ) throws BadlyFormedNameException
	{
		super( '|', fullName );
		// Validation runs after super so there are segments to check; on failure the constructor
		// throws and the caller never receives the parser.
		validate();		
	}

	public AgentMetricPrefixParser( String[] path )
		throws BadlyFormedNameException
	{
		super( '|', path );
		validate();		
	}

	public AgentMetricPrefixParser( String[] path, int start, int length )
		throws BadlyFormedNameException
	{
		super( '|', path, start, length );
		validate();		
	}

	public AgentMetricPrefixParser( AgentMetricPrefix prefixPath, AgentMetricPrefix suffixPath )
		throws BadlyFormedNameException
	{
		super( '|', AgentMetricPrefix.computeAggregatePathString( prefixPath, suffixPath ) );
		validate();		
	}

	public AgentMetricPrefixParser( AgentMetricPrefix prefixPath, String suffixPathString )
		throws BadlyFormedNameException
	{
		super( '|', AgentMetricPrefix.computeAggregatePathString( prefixPath, suffixPathString ) );
		validate();		
	}

	public AgentMetricPrefixParser( String prefixPathString, AgentMetricPrefix suffixPath )
		throws BadlyFormedNameException
	{
		super( '|', AgentMetricPrefix.computeAggregatePathString( prefixPathString, suffixPath ) );
		validate();		
	}

	public AgentMetricPrefixParser()
	{
	}
	
	//
	// Private support:
	//

	private void validate() throws BadlyFormedNameException
	{
		// Any number of segments is accepted, including none, since the loop then performs no
		// checks.
		for( int segmentI = 0; segmentI < getSegmentCount(); segmentI++ )
			validateSegment( getSegment( segmentI ) );
	}

	private void validateSegment( String segment ) throws BadlyFormedNameException
	{
		if ( segment == null || segment.length() == 0) {
			ILocalizableMessage message = new FormattedLocalizableMessage(
				"Metric_Name_Is_Badly_Formed",
				getEntireString(),
				false );
			throw new BadlyFormedNameException(
				"illegal empty segment in: " + segment + " from: " + getEntireString(),
				message );
		}
		// A separator inside a segment is refused, as is ':' below. Each check raises the same
		// localized message key, built from the whole path.
		if ( segment.indexOf( "|" ) != -1 ) {
			ILocalizableMessage message = new FormattedLocalizableMessage(
				"Metric_Name_Is_Badly_Formed",
				getEntireString(),
				false );
			throw new BadlyFormedNameException(
				"illegal character in: " + segment + " from: " + getEntireString(),
				message );
		}
		if ( segment.indexOf( ':' ) != -1 ) {
			ILocalizableMessage message = new FormattedLocalizableMessage(
				"Metric_Name_Is_Badly_Formed",
				getEntireString(),
				false );
			throw new BadlyFormedNameException(
				"illegal character in: " + segment + " from: " + getEntireString(),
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
	
	public static AgentMetricPrefixParser smartReadExternalESEPathParser(
		ObjectInput in ) throws IOException, ClassNotFoundException
	{
		// The no-argument constructor runs no validation; readExternal then fills in the state
		// from the stream.
		AgentMetricPrefixParser newInstance = new AgentMetricPrefixParser();
		newInstance.readExternal( in );
		return newInstance;
	}
}
