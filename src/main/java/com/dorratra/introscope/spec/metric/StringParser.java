package com.dorratra.introscope.spec.metric;

import com.dorratra.util.adt.CanonicalObjectPool;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds a string as segments split on one separator character. Equality compares the segments and
 * the separator, and the hash equals the joined string's String hash, so both stay consistent with
 * getEntireString().
 */
public class StringParser implements Externalizable, CharSequence {

	private static final long serialVersionUID = 6302697429361907728L;

	//variables used to compute the values saved by this class
	private static final int kEmptyStringHashCode = new String().hashCode();
	private static final String[] kEmptyStringArray = new String[0];

	//members saved by this class
	private char fSeparator;
	private String[] fSegments;
	private int fHashCode;
	
	public StringParser(char separator, String entireString)   {
		initializeFromString(separator, entireString);
	}

	public StringParser(char separator, String[] segments)   {
		this.initializeFromStringArray(separator, segments, 0, segments.length);
	}

	public StringParser(char separator, String[] segments, int startIndex, int count) {
		this.initializeFromStringArray(separator, segments, startIndex, count);
	}
	
	//do not call this unless you're externalizing this class
	public StringParser() {
        
    }
    
	public String getEntireString()  {
		StringBuffer b = new StringBuffer(256);
		for(int i = 0; i < fSegments.length; i++)  {
			if (i > 0)  {
				b.append(fSeparator);
			}
			b.append(fSegments[i]);
		}
		return b.toString();
	}

	public String getSegment(int i)   {
		return fSegments[i];
	}

	public int getSegmentCount()  {
		return fSegments.length;
	}

	public boolean isEmpty() {
		return (fSegments.length == 0);
	}

	/**
	 * Get a string that contains the segments up to and including segment n, where segment 0 is the prefix to the entire string.
	 * 
	 * @param n an zero-based segment number
	 * @return a string that contains segments up to the include segment at position n
	 * @throws ArrayIndexOutOfBoundsException if 'n' is invalid
	 */
	public String getPrefixIncludingSegmentN(int n) {
		// A negative n is not rejected here. It returns an empty string.
		if (n >= getSegmentCount()) {
			throw new ArrayIndexOutOfBoundsException(n + " >= " + getSegmentCount());
		}
		StringBuffer buffer = new StringBuffer();
		for(int i = 0; i <= n; i++) {
			if (i != 0) {
				buffer.append(fSeparator);
			}
			buffer.append(getSegment(i));
		}
		return buffer.toString();
	}

	/**
	 * Get a string that contains the sub-segment starting with the segment at index 'start'.  If 'start' is the number
	 * of segments, this will return the empty string.  Note that this is the FIRST segment included in the result
	 * 
	 * @param start an zero-based segment number
	 * @return a string that contains segments from the segment at position 'start' to the end of the string
	 * @throws ArrayIndexOutOfBoundsException if start is greater than the number of segments 
	 */
	public String getSubSegment(int start) {
		// start == getSegmentCount() is allowed and yields an empty string.
		if (start > getSegmentCount()) {
			throw new ArrayIndexOutOfBoundsException(start + " > " + getSegmentCount());
		}
		StringBuffer buffer = new StringBuffer();
		for(int i = start, end = getSegmentCount(); i < end; i++) {
			if (i != start) {
				buffer.append(fSeparator);
			}
			buffer.append(getSegment(i));
		}
		return buffer.toString();
	}

	/**
	 * Get a string that contains the segments starting with segment n, where segment 0 is the prefix to the whole string.
	 * 
	 * @param n an zero-based segment number
	 * @return a string that contains segments from segment n to the end of the string
	 * @throws ArrayIndexOutOfBoundsException if 'n' is invalid
	 */
	public String getSuffixStartingWithSegmentN(int n) {
		// n equal to the segment count is allowed and yields an empty string.
		if (n > getSegmentCount()) {
			throw new ArrayIndexOutOfBoundsException(n + " > " + getSegmentCount());
		}
		StringBuffer buffer = new StringBuffer();
		for(int i = n; i < getSegmentCount(); i++) {
			if (i != n) {
				buffer.append(fSeparator);
			}
			buffer.append(getSegment(i));
		}
		return buffer.toString();
	}

	/******************************************** private methods *******************************************************/
	/////////////////////////////////////////initializers//////////////////////////////////////

	private void initializeFromString(char separator, String entireString)  {
		fSeparator = separator;
		// A null or empty string gives zero segments. A string consisting only of the separator
		// gives two empty segments, e.g. "|" yields ["", ""].
		if (entireString == null  ||  entireString.length() == 0)  {
			fHashCode = kEmptyStringHashCode;
			fSegments = kEmptyStringArray;
			return;
		}
		ArrayList bag = new ArrayList(32);
		int lastStart = 0;
		for(int i = 0; i < entireString.length(); i++)  {
			char c = entireString.charAt(i);
			if (c == separator)  {
				String sub = entireString.substring(lastStart, i);
				bag.add(CanonicalObjectPool.getCanonicalString(sub));
				lastStart = i + 1;
			}
		}
		//add in the last piece
		String sub = entireString.substring(lastStart, entireString.length());
		bag.add(CanonicalObjectPool.getCanonicalString(sub));

		//compute the appropriate values for our members
		fSegments = (String[]) bag.toArray(new String[bag.size()]);
		// The hash comes from the original text, which matches the rejoined segments, so it equals
		// getEntireString().hashCode().
		fHashCode = entireString.hashCode();
	}

	//initialize using an array of strings, canonicalizing each segment
	private void initializeFromStringArray(char separator, String[] segments, int startIndex, int count)  {
		fSeparator = separator;
		fSegments = new String[count];
		StringBuffer buffer = new StringBuffer();
		// startIndex advances per copy; startIndex + count must not exceed segments.length, or the
		// copy throws part way.
		for(int i = 0; i < count; i++) {
			fSegments[i] = CanonicalObjectPool.getCanonicalString(segments[startIndex++]);
			if (i != 0) {
				buffer.append(separator);
			}
			buffer.append(fSegments[i]);
		}
		// The hash is built by rejoining the canonical segments, so it matches the hash the string
		// constructor would give for the same text.
		fHashCode = buffer.toString().hashCode();
	}

	/******************************************** Object class  methods *******************************************************/	

	public String toString() {
		return getEntireString();
	}

	public int hashCode()  {
		return fHashCode;
	}

	public boolean equals(Object o) {
		if ( ! (o instanceof StringParser) ) {
			return false;
		}
		// Segments are compared with String.equals, so canonicalization is not needed for
		// correctness. The separator must match as well.
		return java.util.Arrays.equals(fSegments, ((StringParser)o).fSegments)  &&  ((StringParser)o).fSeparator == this.fSeparator;
	}

	/******************************************** Externalizable Methods  *******************************************************/
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeChar(fSeparator);
		// Only the joined text is written, and reading splits it again. A segment that contains
		// the separator therefore reads back as more segments.
		out.writeObject(this.getEntireString());
	}

	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		char separator = in.readChar();
		String entireString = (String) in.readObject();
		initializeFromString(separator, entireString);
	}

	//the byte carries the separator character
	public void readExternal(ObjectInput in, byte smartExternalVersion) throws IOException, ClassNotFoundException {
		// In this format the separator takes the place of the version byte, so only separators in
		// the range 0–255 survive.
		char separator = (char) smartExternalVersion;
		String entireString = (String) in.readObject();
		initializeFromString(separator, entireString);
	}

	public void smartWriteExternal(ObjectOutput out) throws IOException {
	    writeExternal(out);
	}

	/******************************************** CharSequence methods *******************************************************/
    
	@Override
    public char charAt(int index) {
		// Walks the segments, counting one position for each separator between them. For
		// ["ab","c"] with separator '|': index 2 gives '|' and index 3 gives 'c'.
		int remaining = index;
		char c = 0;
		for(int i = 0; i < fSegments.length; i++) {
			if (remaining < fSegments[i].length()) {
				c = fSegments[i].charAt(remaining);
				return c;
			} else {
				remaining -= fSegments[i].length();
				//the index points at the separator following this segment (the last segment has none)
				if (remaining == 0 && i < fSegments.length - 1) {
					return fSeparator;
				}
				else {
					//move the remaining forward, as we just "burned" a segment separator
					remaining--;
				}
			}
		}
		// A negative index, or one at or past length(), reaches this point.
		throw new IndexOutOfBoundsException("Index " + index + " out of bounds with StringParser len " + getEntireString().length());
	}

	@Override
    public int length() {
		// The result equals getEntireString().length() without building the string. For ["ab","c"]
		// it is 2 + 1 + 1 = 4.
		int len = 0;
		for(int i = 0; i < fSegments.length; i++) {
			len += fSegments[i].length();
			//only apply the separator if we are not first
			if (i > 0) {
				len++;
			}
		}
		return len;
	}

	@Override
    public CharSequence subSequence(int start, int end) {
		// The substring is split again, so a separator at either end of the range produces an
		// empty segment.
		return new StringParser(fSeparator, this.getEntireString().substring(start,end));
	}

    public static StringParser smartReadExternalESEStringParser( ObjectInput in )
    throws IOException, ClassNotFoundException
    {
        // Uses the no-arg constructor, which is meant only for deserialization. readExternal fills
        // every field.
        StringParser o = new StringParser();
        o.readExternal(in);
        return o;
    }

}
