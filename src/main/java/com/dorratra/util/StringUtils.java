package com.dorratra.util;

import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Static string helpers; every method is stateless, and most return null for null input rather
 * than throwing, though several dereference their arguments directly.
 */
public class StringUtils 
{
	protected final static String[] kEmptyStringArray      = new String[0];
	/**
	 * Shared array instances are returned to callers, so a caller writing into one changes what
	 * later callers receive.
	 */
	protected final static String[] kArrayWithEmptyString  = new String[]{""};
	
	/**
	* Not meant to be instantiated directly.
	*/
	protected StringUtils () { }
	
	/**
	* A method to determine if a String is null or entirely made up of whitespace.
	*/
	public static boolean isEmpty(String string)
	{
    // Null counts as empty, so this never throws; contrast isWhitespace below, which throws on
    // null.
    if (string == null)
      return true;
    
    int length = string.length();
		for(int i = 0; i < length; i++)
		{
			if(Character.isWhitespace(string.charAt(i)) == false)
			{
				return false;
			}
		}
		return true;
	}
  
  public static String getNumericalText(Object number)
  {
    // Only these four boxed types are accepted; Short, Byte, BigDecimal and other Number
    // subclasses fall through to the exception.
    if (number instanceof Integer)
      return Integer.toString(((Integer)number).intValue());
    else if (number instanceof Long)
      return Long.toString(((Long)number).longValue());
    else if (number instanceof Float)
      return Float.toString(((Float)number).floatValue());
    else if (number instanceof Double)
      return Double.toString(((Double)number).doubleValue());
    else
      throw new IllegalArgumentException("number must be an Integer, Long, Float or Double");
  }

  
  /**
   * These are public and non-final, so changing them at runtime alters both addBookends and
   * removeBookends for every caller.
   */
  public static char kStartingBookend = '{';
  public static char kEndingBookend   = '}';
  
  public static String addBookends(String s)
  {
    if (s == null)
      return null;
    else
      return new StringBuffer(String.valueOf(kStartingBookend)).append(s).append(kEndingBookend).toString();
  }
  
  public static String removeBookends(String s)
  {
    // Anything not wrapped in both bookends gives null rather than the input, and "{}" gives the
    // empty string.
    if ( s == null || s.length() < 2 || s.charAt(0) != kStartingBookend || s.charAt(s.length()-1) != kEndingBookend)
      return null;
    else
      return s.substring(1, s.length()-1);
  }
    
    /** Converts a byte array to a string of the form "0AE08B..."
    */
  public static String byteArrayToString(byte[] byteArray)
  {
    // Each byte becomes exactly two hex digits in lower case, for example 10 gives "0a"; a null
    // array throws.
    StringBuffer stringBuffer = new StringBuffer( byteArray.length * 2 );
    for (int i=0; i<byteArray.length; i++)
    {
      // Masking with 0xff stops sign extension, so -1 becomes "ff" rather than "ffffffff".
      String curByteAsHex = Integer.toHexString( byteArray[i] & 0xff );
      
      if( curByteAsHex.length() == 1 )
        curByteAsHex = new StringBuffer( "0" ).append( curByteAsHex ).toString();
        
      Assertion.wilyAssert( curByteAsHex.length() == 2 );
      stringBuffer.append( curByteAsHex );
    }
    
    return stringBuffer.toString();
  }
  
  
    /** Turns a string of the form "0AE08B..." into an array of bytes.
    */
  public static byte[] stringToByteArray(String original)
  {
      // First trim off the whitespace (if any)
    char[] charArray = original.trim().toCharArray();
    // An odd digit count is checked only through the assertion; past it the last digit would be
    // dropped by the integer division below.
    Assertion.wilyAssert(charArray.length % 2 == 0);  // Should be divisible by two -- two chars map to one byte
    
    byte[] byteArray = new byte[charArray.length / 2];
    
    for (int i=0; i<byteArray.length; i++)
    {
      String smallHexBuffer = new StringBuffer().append(charArray[i*2]).append(charArray[i*2+1]).toString();
      // Each pair is parsed as 0..255 and the cast wraps values above 127, so "ff" becomes -1; a
      // non-hex pair throws NumberFormatException.
      int curInt = Integer.parseInt(smallHexBuffer, 16);
      byte curByte = (byte)curInt;
      byteArray[i] = curByte;
    }
    
    return byteArray;
  }
  
	 /**
   * Method that allows for multiple delimiter characters to be specified
   *
   * @param list The list to be split
   * @param separators The delimiters see java.util.StringTokenizer
   *
   * @return An array of strings
   * @see java.util.StringTokenizer
   */
  public static String[] parseList(String list,String separators)
  {
    Vector elements = new Vector();

    // Consecutive separators collapse, so "a,,b" with "," gives ["a","b"]; a null list throws.
    StringTokenizer tokenizer = new StringTokenizer(list,separators);
    while(tokenizer.hasMoreTokens())
      elements.addElement(tokenizer.nextToken().trim());
    String[] result = new String[elements.size()];
    elements.copyInto(result);
    return(result);
  }
  
  public static String[] parseAndTrimList(String list, String separators) 
  {
    return parseAndTrimList(list, separators, false);
  }


  /**
   * With includeEmptySubstrings, "a,,b" gives ["a","","b"] and ",a," gives ["","a",""]; without
   * it, empty tokens are dropped.
   */
  public static String[] parseAndTrimList(String list,String separators,boolean includeEmptySubstrings)
  {
      // To make the logic easier to understand below, separate out some common
      //  special cases
    if (list == null)
    {
      return null;
    }
    else if (list.equals(""))
    {
      // Returns a shared array constant, so callers must not modify it.
      if (includeEmptySubstrings)
        return kArrayWithEmptyString;
      else
        return kEmptyStringArray;
    } 
    else if (separators == null || separators.equals(""))
    {
      // If there are no separators, return the input string as an array element
      if (list.equals("") && !includeEmptySubstrings)
      {
        // Unreachable, since the empty list was handled above; a non-empty list always comes back
        // as a single untrimmed element.
        return kEmptyStringArray;
      }
      else
      {
        return new String[]{list};
      }
    }
        
      // When empty substrings are wanted, the tokenizer also returns the separators so that
      //  consecutive separators can be turned into empty entries.
    boolean tokenizerIncludesSeparators = includeEmptySubstrings;
    // Starts true so that a leading separator yields an empty first entry.
    boolean foundDelimiterSinceLastSubstring = true;
    boolean isFirstToken = true;
      
    List parsedSubstrings = new ArrayList();
    
    StringTokenizer tokenizer = new StringTokenizer( list, separators, includeEmptySubstrings ); 
    while( tokenizer.hasMoreTokens() )
    {
      String token = tokenizer.nextToken();

      // A separator token is a single character, so indexOf tells separators apart from
      // substrings; a whitespace-only token is not a separator and trims to "".
      if( tokenizerIncludesSeparators && separators.indexOf( token ) != -1 )
      {
        if ( foundDelimiterSinceLastSubstring )
          parsedSubstrings.add("");

        foundDelimiterSinceLastSubstring = true;
      }
      else
      {
        parsedSubstrings.add( token.trim() );
        foundDelimiterSinceLastSubstring = false;
      }
        
      isFirstToken = false;
    }
                           
    // A trailing separator adds a final empty entry; isFirstToken is false here whenever the loop
    // ran at all.
    if ( includeEmptySubstrings && foundDelimiterSinceLastSubstring && ( !isFirstToken ) )
		  parsedSubstrings.add("");

    String[] returnSubstrings = new String[parsedSubstrings.size()];
    returnSubstrings = (String[]) parsedSubstrings.toArray(returnSubstrings);
    return returnSubstrings;
  }

  public static java.util.Set parseAndTrimListToSet(String listString, String separators) 
  {
    return parseAndTrimListToSet(listString, separators, false);
  }

  /**
   * Duplicates collapse and order is lost; empty strings are kept only when includeEmptyString is
   * set.
   */
  public static java.util.Set parseAndTrimListToSet(String listString, String separators, boolean includeEmptyString) 
  {
    java.util.Set returnSet = new HashSet();

    String strings[] = StringUtils.parseAndTrimList(listString, separators, includeEmptyString);
    if( strings != null )
    {
      for (int i = 0; i < strings.length; i++)
      {
        String theString = strings[i];
        
        if (theString != null) 
        {
          if (includeEmptyString || (theString.length() > 0)) 
          {
            returnSet.add(theString);
          }
        }
      }
    }
    
    return returnSet;
  }
  
  /**
  * Takes a String and returns an array of strings where each item in the array is <=
  * length characters long.  The goal of this method is to provide a convenient way to
  * break a long string into a set of strings that look nice when a label is wider than
  * the text that will fit inside of it. 
  */
	public static String[] wordWrap(String s, int length)
	{
		// Each line holds at most length characters, for example "aaa bbb" with 4 gives
		// ["aaa","bbb"]; length must be at least 1, or the loop makes no progress.
		Vector substrings = new Vector();
		
		do
		{
			if(s.length() <= length)
			{
				substrings.addElement(s);
				break;
			}
			
			// findBreak reads s.charAt(length), which exists because s is longer than length here.
			int lineBreak = findBreak(s,length);
			substrings.addElement(s.substring(0,lineBreak));
			s = s.substring(lineBreak);
			// Only one space after the break is dropped, so a second space becomes the start of
			// the next line.
			if (!s.equals("") && s.charAt(0) == ' ')
			{
				s = s.substring(1);		
			}
		}while(s.equals("") == false);

		String[] results = new String[substrings.size()];
		substrings.copyInto(results);
		return results;
	}

	public static String wordWrapWithLineBreaks(String s, int length)
	{
		String[] strArray = wordWrap(s, length);
		
		StringBuffer result = new StringBuffer();
		for(int i = 0; i < strArray.length; i++)
		{
			result.append(strArray[i]);
			// Every line, the last one included, is followed by the platform line separator.
			result.append(System.getProperty("line.separator"));
		}
		
		return result.toString();
	}

  /**
   * Wraps a String as <code>wordWrap</code> does and then surrounds the
   * string with HTML.  The string is a returned with a series of
   * <code>br</code> tags separating the different lines and parts as
   * follows:
<pre>
&lt;html&gt;word wrapped string as wordWrap made it &lt;br&gt;
 &lt;br&gt;
 with as many lines as necessary &lt;br&gt;
&lt;/html&gt;
</pre>
   */
	public static String htmlWordWrap(String s, int length)
	{
		String[] lines = wordWrap(s, length);

    String wrappedText = "<html>";
		for(int i = 0; i < lines.length; i++)
    {
			// Every line, the last one included, gets a trailing br tag, and the text itself is
			// not HTML-escaped.
			wrappedText = new StringBuffer(wrappedText).append(lines[i]).append("<br>").toString();
    }
    wrappedText = new StringBuffer(wrappedText).append("</html>").toString();
		return wrappedText;
	}
	
	//	return the index in s of where a line should break in the case
	//	that s is too long for one line. The index will be on the last
	//	space at or before the given index, or the index itself if there is none
	private static int findBreak(String s,int index)
	{
		// Returning a space at index 0 would add an empty line, and wordWrap would then strip that
		// space on the next pass.
		for(int i = index; i >= 0; i--)
		{
			if(s.charAt(i) == ' ')
				return i;
		}
		
		// With no space in reach, the word is hard-split at index, giving a line exactly index
		// characters long.
		return index;
	}
		
	/**
	* returns if the string ends with a space
	*/
	public static boolean containsTrailingSpaces(String orig)
	{
		if ((orig == null) || (orig.length() == 0)) return false;

		// return true if the last character is a space
		
		if(orig.charAt(orig.length() - 1) == ' ') return true;
		return false;
	}

	/**
	* returns the orignal string minus all the trailing spaces
	*/
	public static String removeTrailingSpaces(String orig)
	{
		if (orig == null)
			return orig;

		// Only the plain space character is stripped; tabs and other whitespace remain.
		int cursor = orig.length() - 1;
		int numSpaces = 0;

		while(cursor >= 0)
		{
			if (orig.charAt(cursor) == ' ')
			{
				cursor--;
            	numSpaces++;
    			continue;
    		}
			break;
		}

		if (numSpaces > 0)
			return orig.substring(0, cursor + 1);
		else
			return orig;
	}

	/**
	* Replaces every occurrence of source in original with dest.
	*/
	public static String replace(String original, String source, String dest)
	{
		// The empty-source check has to come before the loop, because indexOf("") always matches
		// at start and the loop would never end.
		StringBuffer buffer = new StringBuffer(original.length() + dest.length());
		
		// Do a special check for the case where source is blank.
		//  That would otherwise put us into an infinite loop.
		if(source.length() == 0)
		{
			return original;
		}
		
		int start = 0;
		int end = 0;
		// The scan resumes past each match, so matches never overlap: "aaa" with "aa" becomes dest
		// plus "a".
		while((end = original.indexOf(source, start)) >= 0)
		{
			buffer.append(original.substring(start, end));
			buffer.append(dest);
			start = end + source.length();
		}
		buffer.append(original.substring(start));
		
		return buffer.toString();
	}
	
	/**
	 * Removes leading and trailing whitespace; null is returned unchanged.
	 */
	public static String trim(String s)
	{
		return (s == null? null: s.trim());
	}
	
	/**
	 * Returns the passed in string if it does not equal null.
	 * If it does equal null, returns an empty String (i.e. "").
	 * 
	 * @param s - the String to be checked
	 */
	public static String ensureNonNullString(String s)
	{
		return (s == null? "" : s);
	}
	
	/**
	* Replaces every occurrence of each source string with the dest string at the
	* same index, always taking the earliest match first.
	*/
	public static String multipleReplace(String original, String[] source, String[] dest)
	{
		int start = 0;
		int[] indexPair = new int[2];

		// Each step takes the earliest match over all sources, and on a tie the lower source index
		// wins; dest must be at least as long as source.
		findFirstIndexOf(original, start, source, indexPair);
		if(indexPair[0] < 0) return original;
		
		StringBuffer buffer = new StringBuffer();
		
		while(indexPair[0] >= 0)
		{
			buffer.append(original.substring(start,indexPair[0]));
			buffer.append(dest[indexPair[1]]);
			start = indexPair[0] + source[indexPair[1]].length();
			
			findFirstIndexOf(original, start, source, indexPair);
		}
		buffer.append(original.substring(start));
		
		return buffer.toString();
	}
	
	private static void findFirstIndexOf(String original, int start, String[] source, int[] results)
	{
		results[0] = -1;
		results[1] = -1;
		
		for(int i = 0; i < source.length; i++)
		{
			int cur = original.indexOf(source[i], start);
			// Empty sources are skipped, because they would match at start forever.
			if (source[i].length() == 0) cur = -1;
			// The strict less-than keeps the first index found when two sources match at the same
			// position.
			if((results[0] < 0 || cur < results[0]) && cur >= 0)
			{
				results[0] = cur;
				results[1] = i;
			}
		}
	}
	
	public static int stringToMnemonic(String accel)
	{
		if(accel == null || accel.length() == 0) return -1;
		
		// The first character is upper-cased and returned as its int code; null or empty gives -1.
		return Character.toUpperCase(accel.charAt(0));
	}
	
	/**
	* Characters considered to be dangerous in terms of breaking the tokenization of exec arguments.
	*/
	private final static char[] kDangerousExecArgumentCharacters = { '"' , '\'' };

	/**
	* Checks to see if ch is a dangerous character, i.e. whitespace other than a plain space,
	*  an ISO control character or a quote.
	*/
	private static boolean isDangerousExecArgumentCharacter(char ch)
	{
		// The plain space is allowed, while tabs, newlines and the other whitespace counted by
		// Character.isWhitespace are not.
		if(ch == ' ')
		{
			return false;
		}
		else if(Character.isWhitespace(ch))
		{
			return true;
		}
		else if(Character.isISOControl(ch))
		{
			return true;
		}
		else
		{
			for(int i=0; i<kDangerousExecArgumentCharacters.length; i++)
			{
				if(ch == kDangerousExecArgumentCharacters[ i ])
				{
					return true;
				}
			}
		
			// If it reaches this point, the character must be OK
			return false;
		}
	}
	
	/**
	* A function that replaces all dangerous exec argument characters in the source with spaces.
	*/
	public static String replaceDangerousExecArgumentCharactersWithSpaces(String source)
	{
		String result = source;
		
		// Scan through the text -- if the character is a dangerous one, replace all instances of it
		for(int i = 0, length = source.length(); i < length; i++)
		{
			char curChar = source.charAt(i);
			
			if(isDangerousExecArgumentCharacter(curChar))
			{
				// Every occurrence of the character is replaced in one pass, so later repeats of
				// it are already spaces.
				result = result.replace(curChar, ' ');
			}
		}
		
		return(result);
	}
	
	/**
	* Gets the index of the first digit in the source string, or returns -1 if the string doesn't contains any digits.
	*/
	public static int getIndexOfFirstDigit(String source)
	{
		return(getIndexOfFirstDigit(source, 0));
	}


	/**
	* Gets the index of the first digit in the source string, or returns -1 if the string doesn't contains any digits.
	*  Starts searching from a provided offset.
	* 
	* @param source   The source String
	* @param offset   The offset at which to begin searching for the first digit.
	*/
	public static int getIndexOfFirstDigit(String source, int offset)
	{
		int firstDigitIndex = -1;
		
		for(int i = offset; (i < source.length()) && (firstDigitIndex == -1) ; i++)
		{
			// The loop stops as soon as a match is set; an offset at or beyond the length gives
			// -1, and a negative offset throws.
			firstDigitIndex = (Character.isDigit(source.charAt(i)) ? i : -1);
		}
		
		return(firstDigitIndex);
	}
	
	
	/**
	* This method extends the <code>equals</code> method of the String class by allowing you to compare null strings for equivalence (two null
	*  strings are accepted as being equal).
	*/
	public static boolean nullHandlingEquals(String str1, String str2)
	{
		if(str1 == null)
		{
			if(str2 == null)
			{
				return(true);
			}
			else
			{
				return(false);
			}
		}
		else
		{
			return(str1.equals(str2));
		}
	}
	
	
	/**
	* This function replaces a character in the source string and then trims the string.
	*/
	public static String replaceCharAndTrim(String stringToClean, char origChar, char destChar)
	{
		return stringToClean.replace(origChar, destChar).trim();
	}
	
	
	/** 
	* If the source string contains any of the chars in suspectChars, it is replaced with
	* replacementChar and the resultant string is returned.  If none are found, the source
	* string is returned unaltered.
	*/
	public static String replaceIllegalChars(String source, char[] suspectChars, char replacementChar)
	{
		if( (source == null) || (suspectChars == null) )
			return source;
		
		for(int i = 0; i < suspectChars.length; i++) 
		{
			if(source.indexOf(suspectChars[i]) != -1) 
			{
				source = source.replace(suspectChars[i], replacementChar);
			}
		}
		
		return source;
	}
	
	
	/** 
	* For a given String that comes in, this will return a String of the same length with all non alpha-
	* numeric characters replaced with a given replacementChar.  This will replace characters not in the
	* ranges: a-z, A-Z, 0-9
	*/
	public static String replaceNonAlphaNumericCharacters(String originalStr, char replacementChar)
	{
		if(originalStr == null)
			return null;
			
		int originalChars = originalStr.length();
		StringBuffer buff = new StringBuffer(originalChars);
		
		for (int i = 0; i < originalChars; i++) 
		{
			char nextChar = originalStr.charAt(i);
			if ( ( nextChar >= 'a' && nextChar <= 'z' ) ||
				( nextChar >= 'A' && nextChar <= 'Z' ) ||
				( nextChar >= '0' && nextChar <= '9' )) 
			{
				// The character is fine
				buff.append(nextChar);
			} else 
			{
				// The character is not alpha nor numeric.  Replace it.
				buff.append(replacementChar);
			}
		}
		
		return buff.toString();
	}
	
		
	/**
	* isWhitespace
	*
	* @param string String
	*
	* @return True if the String is empty or contains only whitespace, false otherwise.
	*/
	public static boolean isWhitespace(String string) 
	{
		// A null string throws here, unlike isEmpty; the empty string returns true.
		for (int i = 0; i < string.length(); i++) 
		{
      		if (!Character.isWhitespace(string.charAt(i))) 
      		{
        		return false;
      		}
		}
		
		return(true);
	}

    /**
      * Replaces the special characters &lt;, &gt;,
      * and &amp; with their HTML entities.
      *
      * @param text The text to escape.
      *
      * @return The escaped text, or the original text if it contains none of these characters.
      */
    public static String escapeHTMLSpecialCharacters(String text)
    {
      // Text with nothing to escape is returned as the same instance; null throws.
      if ((text.indexOf('<') == -1) && (text.indexOf('>') == -1) &&
          (text.indexOf('&') == -1))
      {
         return text;
      }
        
      StringBuffer result = new StringBuffer(text.length() + 5);
      for (int i = 0; i < text.length(); i++)
      {
         switch(text.charAt(i))
         {
               case '<':
                  result.append("&lt;");
                  break;

               case '>':
                  result.append("&gt;");
                  break;

               // Only these three characters are escaped; quotes pass through unchanged.
               case '&':
                  result.append("&amp;");
                  break;

               default:
                  result.append(text.charAt(i));
         }
      }
      return result.toString();
    } 

    /**
     * Concatenates two strings and returns the value, escaping the separator 
     * with a given separator escape character in the case that it appears in
     * either string.  For example:
     * subField:separator  value:separator
     * 
     * The key here is that the separator does not appear in the
     * first position.
     * 
     * @param subField - the subField value to be concatenated in
     * @param valueField - the value to be concatenated in
     * @param separator - the separator that will be replaced in the field values.
     * @param separatorReplacementChar - the character that will replace any separator
     * character that appears in the field values.
     * 
     * @return the concatenated string result
     */
    public static String concatAndEscapeStrings(String subField, String valueField, char separator, char separatorReplacementChar)
    {
  	 	String result = "";
  	 	
  	 	if(subField == null)
  	 		subField = "";
  	 	if(valueField == null)
  	 		valueField = "";
  	 	
  	 	// Escaping each field keeps the only real separator at the join, for example "a:b" and "c"
  	 	// with ':' and '_' give "a_b:c".
  	 	result = subField.replace(separator, separatorReplacementChar);
  	 	result += separator;
  	 	result += valueField.replace(separator, separatorReplacementChar);

  	 	return result;
    }
    /**
     * Concatenates three strings and returns the value, escaping the separator 
     * with a given separator escape character in the case that it appears in
     * any of the strings.
     * 
     * @param field1 - the first value to be concatenated in
     * @param field2 - the second value to be concatenated in
     * @param field3 - the third value to be concatenated in
     * @param separator - the separator that will be replaced in the field values.
     * @param separatorReplacementChar - the character that will replace any separator
     * character that appears in the field values.
     * 
     * @return the concatenated string result
     */
    public static String concatAndEscapeStrings(String field1, String field2, String field3, char separator, char separatorReplacementChar)
    {
  	 	String result = "";
  	 	
  	 	result = concatAndEscapeStrings(field1, field2, separator, separatorReplacementChar);

  	 	if(field3 == null)
  	 		field3 = "";
  	 	
  	 	result += separator;
  	 	result += field3.replace(separator, separatorReplacementChar);

  	 	return result;
    }
    
    /** 
     * Replaces all special characters used by the query parser with spaces.
     */
    public static String stripQuerySpecialChars(String s)
    {
    	return stripQuerySpecialChars(s, ' ');
    }
    /** 
     * Replaces all special characters used by the query parser with the given character.
     */
    public static String stripQuerySpecialChars(String s, char newChar)
    {
    	// Each character is replaced wherever it appears, with no check of context; null input
    	// throws.
    	char queryChars[] = new char[] { '+', '-', '(', ')', '[', ']', '*', '"', '~', ':', '^', '?' };
    	for (int i = 0; i < queryChars.length; i++)
    	{
    		s = s.replace(queryChars[i], newChar);
    	}
    	return s;
    }
}
