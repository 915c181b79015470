package com.dorratra.util.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class PropertiesUtils
{
	public static final boolean kIgnoreComments = true;
	public static final boolean kIncludeComments = false;

	public static final String[] kNoStringArrayProperties = new String[0];
	public static final String kDefaultDelimiter = ",";

	private PropertiesUtils()
	{
	}

	/** Given a properties file where some keys are indexed (e.g., service.1, service.2, etc.), process
	  * the file to renumber the indexes so that they run from 0 to (num - 1) without gaps. For example,
	  * given
	  *
	  * service.3 = foo
	  * service.5 = bar
	  *
	  * the renumbered properties file would look like
	  *
	  * service.0 = foo
	  * service.1 = bar
	  */
	public static void renumberIndexedPropertiesInFile(File inFile, File outFile, boolean ignoreComments)
		throws IOException
	{
		FileInputStream inStream = new FileInputStream(inFile);
		LineNumberReader in = new LineNumberReader(new InputStreamReader(inStream));

		FileOutputStream outStream = new FileOutputStream(outFile);
		PrintStream out = new PrintStream(outStream);

		Map keyMap = new HashMap();
		String line;

		while ((line = in.readLine()) != null)
		{
			// If this is a comment, just print it out.
			if (ignoreComments && line.length() > 0 && (line.charAt(0)) == '#')
			{
				out.println(line);
				continue;
			}

			int equalsIndex = line.indexOf('=');
			if (equalsIndex != -1)
			{
				String key = line.substring(0, equalsIndex);
				int lastDotIndex = key.lastIndexOf('.');
				if (lastDotIndex != -1)
				{
					String lastSegment = key.substring(lastDotIndex + 1);
					try
					{
						// Only used to test whether the last segment is numeric. Values such as
						// "+1" or "-2" also count as indexes.
						Integer.parseInt(lastSegment);

						// Indexed key: replace its index with the next one for this prefix.

						String linePrefix = key.substring(0, lastDotIndex);
						// The suffix keeps the '=' and everything after it unchanged.
						String lineSuffix = line.substring(equalsIndex);

						// Text up to the last '#' in the prefix is not part of the counter key. A
						// commented-out indexed line therefore shares numbering with the live key
						// when comments are not passed through.
						String keyPrefix = linePrefix.substring(linePrefix.lastIndexOf('#') + 1);

						// Indexes are handed out in file order for each prefix, starting at 0.
						// Original index values are ignored, so service.5 followed by service.3
						// becomes 0 and then 1.
						Integer lastIndex = (Integer)keyMap.remove(keyPrefix);
						int nextIndex = 0;
						if (lastIndex != null) nextIndex = lastIndex.intValue() + 1;
						keyMap.put(keyPrefix, new Integer(nextIndex));

						out.println(linePrefix + "." + nextIndex + lineSuffix);
						continue;
					}
					catch (NumberFormatException e)
					{
						// Nothing to do - fall through.
					}
				}

				// Isn't an indexed line, or can't parse the index, so just print it out as is.
				out.println(line);
			}
			else
			{
				// Nothing we recognize - just print the line out.
				out.println(line);
			}
		}

		// Streams are closed only on normal completion. An IOException thrown earlier leaves both
		// files open.
		inStream.close();
		outStream.close();
	}

	public static String getProperty(Map properties, String propertyKey)
	{
		return (String)properties.get(propertyKey);
	}

	public static String getProperty(Map properties, String propertyKey, String defaultValue)
	{
		String value = getProperty(properties, propertyKey);
		if (value == null) value = defaultValue;
		return value;
	}

	public static String[] getStringArray(String propertyValue, String delimiter)
	{
		// Empty tokens are skipped, so "a,,b" gives two elements. A null value throws
		// NullPointerException.
		StringTokenizer tokenizer = new StringTokenizer(propertyValue, delimiter);

		List elements = new ArrayList();
		while (tokenizer.hasMoreElements())
		{
			String element = (String)tokenizer.nextElement();
			elements.add(element.trim());
		}

		// The shared empty array is passed only for its type. Because it has length zero, toArray
		// always creates a new array.
		return (String[])elements.toArray(kNoStringArrayProperties);
	}

	public static HashSet getStringHashSet(String propertyValue, String delimiter)
	{
		// Duplicates collapse after trimming, so " a,a" gives a single element.
		StringTokenizer tokenizer = new StringTokenizer(propertyValue, delimiter);

		HashSet elements = new HashSet(0);
		while (tokenizer.hasMoreElements())
		{
			String element = (String)tokenizer.nextElement();
			elements.add(element.trim());
		}

		return elements;
	}

	/** Iterate over all entries in a Map and verify that each key and value is
	  * a String.
	  *
	  * @throws Exception if non-String entries are found
	  */
	public static void checkEntryTypes(Map properties)
		throws Exception
	{
		Iterator iter = properties.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry)iter.next();
			if (!(entry.getKey() instanceof String))
				throw new Exception("Entry key is not a string: " + entry.getKey());
			if (!(entry.getValue() instanceof String))
				throw new Exception("Entry value is not a string: " + entry.getValue());
		}
	}
}
