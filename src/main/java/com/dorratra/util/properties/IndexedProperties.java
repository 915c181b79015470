package com.dorratra.util.properties;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Order retaining properties with typed reads.
 * <p>
 * Keys are enumerated in the order they were first put, followed by the keys that only the
 * defaults hold. The plain typed reads (<code>getIntProperty</code> and so on) return the
 * default for a missing or badly formed value; the <code>safeGet...</code> reads do the same
 * but also report a badly formed value to the given feedback channel.
 * <p>
 * Indexed properties are the keys <code>&lt;prefix&gt;.&lt;n&gt;</code> for whole numbers n.
 */
public class IndexedProperties extends Properties
{
	/**
	 * Joins prefix and index: prefix "host" gives the keys "host.0", "host.1" and so on.
	 */
	private static final String kIndexSeparator = ".";

	private static final String kInvalidBooleanKey = "Indexed_Properties_Invalid_Boolean_Message";
	private static final String kInvalidIntegerKey = "Indexed_Properties_Invalid_Integer_Message";
	private static final String kInvalidNonNegativeKey = "Indexed_Properties_Invalid_Non_Negative_Integer_Message";
	private static final String kInvalidPositiveKey = "Indexed_Properties_Invalid_Positive_Integer_Message";

	// Keys in the order of their first put.
	private final List fKeyOrder = new ArrayList();

//	 ---------------------- constructors
	public IndexedProperties()
	{
		super();
	}

	public IndexedProperties( Properties defaults )
	{
		// getProperty and propertyNames use the defaults, but keys() lists only this object's own
		// keys.
		super( defaults );
	}

//	 ---------------------- loading
	/**
	 * Reads the properties from the resource's contents, in the format of Properties.load.
	 */
	public void load( IResource resource ) throws IOException
	{
		// Null contents means the resource is missing and is reported as FileNotFoundException
		// naming its location.
		InputStream in = resource.IResource_getContents();
		if ( in == null )
		{
			throw new FileNotFoundException( resource.IResource_getLocation() );
		}
		try
		{
			// Each loaded entry goes through put, so file order becomes key order.
			load( in );
		}
		finally
		{
			// Closed even when parsing fails.
			in.close();
		}
	}

//	 ---------------------- order retention
	public synchronized Object put( Object key, Object value )
	{
		// Hashtable rejects null values, so a null result means the key is new. Replacing a value
		// keeps the key's first position.
		Object original = super.put( key, value );
		if ( original == null )
		{
			fKeyOrder.add( key );
		}
		return original;
	}

	public synchronized void putAll( Map t )
	{
		// Goes through put entry by entry, so new keys are recorded in the given map's iteration
		// order.
		for ( Iterator i = t.entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry entry = (Map.Entry) i.next();
			put( entry.getKey(), entry.getValue() );
		}
	}

	public synchronized Object remove( Object key )
	{
		// Only a key that was present leaves the order list.
		Object original = super.remove( key );
		if ( original != null )
		{
			fKeyOrder.remove( key );
		}
		return original;
	}

	public synchronized void clear()
	{
		super.clear();
		fKeyOrder.clear();
	}

	public synchronized Enumeration keys()
	{
		// A copy, so the enumeration is unaffected by later changes. keySet and entrySet come from
		// Hashtable and do not follow this order.
		return Collections.enumeration( new ArrayList( fKeyOrder ) );
	}

	public synchronized Enumeration propertyNames()
	{
		// Own keys come first in put order, then keys held only by the defaults. contains makes
		// this quadratic in the number of keys.
		List names = new ArrayList( fKeyOrder );
		if ( defaults != null )
		{
			for ( Enumeration e = defaults.propertyNames(); e.hasMoreElements(); )
			{
				Object name = e.nextElement();
				if ( !names.contains( name ) )
				{
					names.add( name );
				}
			}
		}
		return Collections.enumeration( names );
	}

//	 ---------------------- typed reads
	/**
	 * The value with leading and trailing white space removed, or null if there is none.
	 */
	public String getTrimmedProperty( String key )
	{
		String value = getProperty( key );
		return value == null ? null : value.trim();
	}

	public String getTrimmedProperty( String key, String defaultValue )
	{
		// A present but blank value gives "", not the default.
		String value = getTrimmedProperty( key );
		return value == null ? defaultValue : value;
	}

	/**
	 * False unless the value reads true.
	 */
	public boolean getBooleanProperty( String key )
	{
		return getBooleanProperty( key, false );
	}

	/**
	 * True or false (in any case) as written; the default when the value is missing or is neither.
	 */
	public boolean getBooleanProperty( String key, boolean defaultValue )
	{
		// Missing values, and words such as "yes" or "1", give the default.
		Boolean value = parseBoolean( getTrimmedProperty( key ) );
		return value == null ? defaultValue : value.booleanValue();
	}

	/**
	 * Zero when the value is missing or not a whole number.
	 */
	public int getIntProperty( String key )
	{
		return getIntProperty( key, 0 );
	}

	public int getIntProperty( String key, int defaultValue )
	{
		String value = getTrimmedProperty( key );
		if ( value != null )
		{
			try
			{
				// Out of int range, such as "3000000000", counts as badly formed and gives the
				// default.
				return Integer.parseInt( value );
			}
			catch ( NumberFormatException e )
			{
			}
		}
		return defaultValue;
	}

	public long getLongProperty( String key, long defaultValue )
	{
		String value = getTrimmedProperty( key );
		if ( value != null )
		{
			try
			{
				return Long.parseLong( value );
			}
			catch ( NumberFormatException e )
			{
			}
		}
		return defaultValue;
	}

//	 ---------------------- reads that report bad values
	public boolean safeGetBooleanProperty( String key, IModuleFeedbackChannel feedback, IStringLocalizer localizer )
	{
		return safeGetBooleanProperty( key, false, feedback, localizer );
	}

	public boolean safeGetBooleanProperty( String key, boolean defaultValue, IModuleFeedbackChannel feedback, IStringLocalizer localizer )
	{
		// A missing value is not reported; only a value that is present and unreadable is.
		String value = getTrimmedProperty( key );
		if ( value == null )
		{
			return defaultValue;
		}
		Boolean parsed = parseBoolean( value );
		if ( parsed == null )
		{
			reportBadValue( kInvalidBooleanKey, key, value, String.valueOf( defaultValue ), feedback, localizer );
			return defaultValue;
		}
		return parsed.booleanValue();
	}

	public int safeGetIntProperty( String key, int defaultValue, IModuleFeedbackChannel feedback, IStringLocalizer localizer )
	{
		// Integer.MIN_VALUE as the minimum lets every int through, so only a parse failure is
		// reported.
		return safeGetIntProperty( key, defaultValue, Integer.MIN_VALUE, kInvalidIntegerKey, feedback, localizer );
	}

	public int safeGetNonNegativeIntProperty( String key, int defaultValue, IModuleFeedbackChannel feedback, IStringLocalizer localizer )
	{
		// Zero is allowed.
		return safeGetIntProperty( key, defaultValue, 0, kInvalidNonNegativeKey, feedback, localizer );
	}

	public int safeGetPositiveIntProperty( String key, int defaultValue, IModuleFeedbackChannel feedback, IStringLocalizer localizer )
	{
		// Zero is reported and replaced by the default.
		return safeGetIntProperty( key, defaultValue, 1, kInvalidPositiveKey, feedback, localizer );
	}

	/**
	 * The value split at the separator, each part trimmed and empty parts left out; the default
	 * when the value is missing.
	 */
	public String[] safeGetSeparatedProperty( String key, String separator, String[] defaultValue )
	{
		// StringTokenizer treats each character of separator as a delimiter, so ", " splits on
		// commas and on spaces.
		String value = getProperty( key );
		if ( value == null )
		{
			return defaultValue;
		}
		List parts = new ArrayList();
		// Runs of separators give no empty parts: "a,,b" with "," gives ["a", "b"]. A value of
		// only separators and blanks gives an empty array, not the default.
		for ( StringTokenizer st = new StringTokenizer( value, separator ); st.hasMoreTokens(); )
		{
			String part = st.nextToken().trim();
			if ( part.length() > 0 )
			{
				parts.add( part );
			}
		}
		return (String[]) parts.toArray( new String[parts.size()] );
	}

//	 ---------------------- indexed reads
	/**
	 * The trimmed values of the keys <code>prefix.0</code>, <code>prefix.1</code>, ... in the
	 * order of their index, with gaps and empty values left out.
	 */
	public synchronized String[] getAndCondenseAllTrimmedIndexedProperties( String prefix )
	{
		String keyPrefix = prefix + kIndexSeparator;
		TreeMap byIndex = new TreeMap();
		// propertyNames, so indexed keys held only by the defaults count too.
		for ( Enumeration e = propertyNames(); e.hasMoreElements(); )
		{
			Object name = e.nextElement();
			// Keys that are not Strings can be added through put; they are skipped.
			if ( !( name instanceof String ) || !( (String) name ).startsWith( keyPrefix ) )
			{
				continue;
			}
			String value = getTrimmedProperty( (String) name );
			try
			{
				// Integer.valueOf accepts a sign, so "p.-1" sorts before "p.0". "p.01" and "p.1"
				// share index 1, and whichever comes later replaces the other.
				Integer index = Integer.valueOf( ( (String) name ).substring( keyPrefix.length() ) );
				if ( value != null && value.length() > 0 )
				{
					// TreeMap sorts numerically, so "p.10" comes after "p.2", unlike string order.
					byIndex.put( index, value );
				}
			}
			catch ( NumberFormatException ignored )
			{
				// not an indexed key of this prefix
			}
		}
		// For p.0=a, p.2=" " and p.5=c the result is ["a", "c"].
		return (String[]) byIndex.values().toArray( new String[byIndex.size()] );
	}

//	 ---------------------- helpers
	private int safeGetIntProperty( String key, int defaultValue, int minimum, String messageKey,
			IModuleFeedbackChannel feedback, IStringLocalizer localizer )
	{
		String value = getTrimmedProperty( key );
		if ( value == null )
		{
			return defaultValue;
		}
		try
		{
			int result = Integer.parseInt( value );
			// The minimum itself is accepted.
			if ( result >= minimum )
			{
				return result;
			}
		}
		catch ( NumberFormatException e )
		{
		}
		// Reached both for unparsable values and for values below the minimum.
		reportBadValue( messageKey, key, value, String.valueOf( defaultValue ), feedback, localizer );
		return defaultValue;
	}

	/**
	 * Null when the value is neither word, including a null value, for which equalsIgnoreCase
	 * returns false.
	 */
	private static Boolean parseBoolean( String value )
	{
		if ( "true".equalsIgnoreCase( value ) )
		{
			return Boolean.TRUE;
		}
		if ( "false".equalsIgnoreCase( value ) )
		{
			return Boolean.FALSE;
		}
		return null;
	}

	private static void reportBadValue( String messageKey, String key, String value, String defaultValue,
			IModuleFeedbackChannel feedback, IStringLocalizer localizer )
	{
		// Without a channel and a localizer, a bad value is replaced by the default without a
		// report.
		if ( feedback != null && localizer != null )
		{
			// The message arguments are the key, the bad value and the default used instead.
			feedback.warn( localizer.IStringLocalizer_getFormattedLocalizedString( messageKey, key, value, defaultValue ) );
		}
	}

	/**
	 * For serialization.
	 */
	private static final long serialVersionUID = -1580718862632446186L;
}
