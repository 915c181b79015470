/*
 * Holds string attributes in a map and converts them to and from the text form
 * name=value&name=value. Percent, "=", "&" and comma are escaped in both names and values, so they
 * can't break the separators. save writes keys in sorted order, so equal listings always give
 * identical text. load(String) replaces the contents, while load(Map) merges into them. equals and
 * hashCode depend only on the stored pairs.
 */
package com.dorratra.util.properties;

import com.dorratra.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AttributeListing
{
	public static final String kUseBlameAttribute = "useblame";
	public static final String kNewTracerAttribute = "newmode";
	public static final String kExternalSeparator = ",";

	private static final String kExternalSeparatorEncoded = "%2C";
	private static final String kEncodingChar = "%";
	private static final String kAttributeValueSeparator = "=";
	private static final String kAttributeValuePairSeparator = "&";
	private static final String kEncodingCharEncoded = "%25";
	private static final String kAttributeValueSeparatorEncoded = "%3D";
	private static final String kAttributeValuePairSeparatorEncoded = "%26";

	/**
	 * The two arrays are parallel: entry i of one is swapped for entry i of the other, so both
	 * must stay in the same order.
	 */
	private static final String[] kUnencodedValues =
		{ kEncodingChar, kAttributeValueSeparator, kAttributeValuePairSeparator, kExternalSeparator };
	private static final String[] kEncodedValues =
		{ kEncodingCharEncoded, kAttributeValueSeparatorEncoded, kAttributeValuePairSeparatorEncoded, kExternalSeparatorEncoded };

	/**
	 * Raw map whose keys and values are treated as Strings; get, save and load(Map) cast them, so
	 * a non-String entry causes a ClassCastException.
	 */
	private final HashMap fAttributes = new HashMap();

	// --- constructors - getters and setters ---

	public AttributeListing()
	{
	}

	public AttributeListing(String attributes)
	{
		this();
		load(attributes);
	}

	public void put(String attribute, String value)
	{
		fAttributes.put(attribute, value);
	}

	public String get(String attribute)
	{
		return (String)fAttributes.get(attribute);
	}

	public void remove(String attribute)
	{
		fAttributes.remove(attribute);
	}

	public void clear()
	{
		fAttributes.clear();
	}

	public int size()
	{
		return fAttributes.size();
	}

	/**
	 * Compares only the stored pairs, so insertion order never affects equality.
	 */
	public boolean equals(Object o)
	{
		if (o instanceof AttributeListing)
		{
			AttributeListing listing = (AttributeListing)o;
			return fAttributes.equals(listing.fAttributes);
		}
		return false;
	}

	public int hashCode()
	{
		return fAttributes.hashCode();
	}

	/**
	 * Adds to existing entries without clearing them; a null map is ignored, and a duplicate key
	 * overwrites the current value.
	 */
	public void load(Map map)
	{
		if (map != null)
		{
			Iterator iterator = map.keySet().iterator();
			while (iterator.hasNext())
			{
				String attribute = (String)iterator.next();
				String value = (String)map.get(attribute);
				put(attribute, value);
			}
		}
	}

	/**
	 * Parses pairs left to right and decodes each one. For example, "a=1&b=x%3Dy" yields a="1" and
	 * b="x=y".
	 */
	public void load(String attributes)
	{
		fAttributes.clear();

		if (attributes != null)
		{
			int start = 0;
			int length = attributes.length();
			while (start < length)
			{
				int index = attributes.indexOf(kAttributeValueSeparator, start);
				// A trailing segment with no "=" left in it is dropped without an error.
				if (index == -1) break;
				String name = attributes.substring(start, index);
				start = index + kAttributeValueSeparator.length();

				index = attributes.indexOf(kAttributeValuePairSeparator, start);
				// The last pair has no "&", so its value runs to the end; start then passes length
				// and ends the loop.
				if (index == -1) index = length;
				String value = attributes.substring(start, index);
				start = index + kAttributeValuePairSeparator.length();

				put(decode(name), decode(value));
			}
		}
	}

	/**
	 * Sorts keys so the output is stable; for example, {b="2", a="x&y"} saves as "a=x%26y&b=2",
	 * and an empty listing saves as "".
	 */
	public String save()
	{
		StringBuffer result = new StringBuffer();

		boolean firstElement = true;

		ArrayList list = new ArrayList(fAttributes.keySet());
		Collections.sort(list);

		Iterator iterator = list.iterator();
		while (iterator.hasNext())
		{
			if (!firstElement) result.append(kAttributeValuePairSeparator);
			String attribute = (String)iterator.next();
			String value = (String)fAttributes.get(attribute);
			result.append(encode(attribute));
			result.append(kAttributeValueSeparator);
			result.append(encode(value));
			firstElement = false;
		}

		return result.toString();
	}

	/**
	 * Iterates the live key set, so removing through this iterator removes the attribute, and
	 * changing the listing during iteration makes the HashMap iterator fail.
	 */
	public Iterator getKeys()
	{
		return fAttributes.keySet().iterator();
	}

	public void debug_show()
	{
		System.out.println("There are " + fAttributes.size() + " pairs:");
		Iterator iterator = fAttributes.keySet().iterator();
		while (iterator.hasNext())
		{
			String attribute = (String)iterator.next();
			String value = (String)fAttributes.get(attribute);
			System.out.println("\t[" + attribute + "] = [" + value + "]");
		}
	}

	// --- static helper functions ---

	private static String encode(String source)
	{
		return StringUtils.multipleReplace(source, kUnencodedValues, kEncodedValues);
	}

	private static String decode(String source)
	{
		return StringUtils.multipleReplace(source, kEncodedValues, kUnencodedValues);
	}

	/**
	 * Appends the map's own unencoded text, such as "{a=1}", directly after the class name.
	 */
	public String toString()
	{
		return getClass().getName() + fAttributes;
	}
}
