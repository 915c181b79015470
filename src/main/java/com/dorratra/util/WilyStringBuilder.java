/*
 * A growable character buffer: the text lives in the first length slots of contents, and capacity
 * is the array's size. The append methods, replace, setLength and setString call ensureCapacity
 * before writing, then copy characters into the array in place. toString copies only the live
 * prefix into a new String.
 */
package com.dorratra.util;

import java.util.Arrays;

public final class WilyStringBuilder
{
	private static final int DEFAULT_CAPACITY = 16;
	private static final int NOT_FOUND = -1;
	
	private char[] contents;
	private int length;
	
	public WilyStringBuilder()
	{
		this(DEFAULT_CAPACITY);
	}
	
	public WilyStringBuilder(int capacity)
	{
		length = 0;
		contents = new char[capacity];
	}

	public WilyStringBuilder(String string)
	{
		length = string.length();
		// The array gets DEFAULT_CAPACITY spare slots beyond the string, so "abc" starts with a
		// capacity of 19.
		contents = new char[length + DEFAULT_CAPACITY];
		string.getChars(0, length, contents, 0);
	}
	
	public int capacity()
	{
		return contents.length;
	}
	
	public WilyStringBuilder append(String string)
	{
		// A null argument is appended as the four characters "null", the same text String.valueOf
		// gives.
		String stringToAppend = string == null ? "null" : string;
		int nCharsToAppend = stringToAppend.length();
		int newLength = length + nCharsToAppend;
		ensureCapacity(newLength);
		
		stringToAppend.getChars(0, nCharsToAppend, contents, length);

		length = newLength;
		return this;
	}

	public WilyStringBuilder append(char toAppend)
	{
		ensureCapacity(length + 1);
		contents[length++] = toAppend;
		return this;
	}
	
	public WilyStringBuilder append(int number)
	{
		return append(String.valueOf(number));
	}
	
	public WilyStringBuilder replace(int start, int end, String toInsert)
	{
		if (start < 0) throw new StringIndexOutOfBoundsException("start < 0");
		if (start > end) throw new StringIndexOutOfBoundsException("start > end");
		if (start > length) throw new StringIndexOutOfBoundsException("start > length()");
		
		int nCharsToInsert = toInsert.length();
		// An end past the current length is clamped. For example, with length 5, replace(2, 9,
		// "x") drops characters 2 to 4 and leaves length 3.
		int realEnd = Math.min(length, end);
		int lengthChange = -(realEnd - start) + nCharsToInsert;
		int newLength = length + lengthChange;
		
		ensureCapacity(newLength);
		
		if (lengthChange != 0)
		{
				// Move the existing stuff over to make room
			int nCharsToMove = length - realEnd;
			if (nCharsToMove > 0)
			{
				// The tail after realEnd is shifted to sit right after the inserted text, and
				// getChars then fills the gap. System.arraycopy copies overlapping ranges
				// correctly.
				System.arraycopy(contents, realEnd, contents, start + nCharsToInsert, nCharsToMove);
			}
		}
		
		toInsert.getChars(0, nCharsToInsert, contents, start);
		length = newLength;
		
		return this;
	}

	public int length()
	{
		return length;
	}
	
	public void ensureCapacity(int minimumCapacity)
	{
		if (minimumCapacity <= contents.length)
		{
			// Nothing to do -- there's already enough space
			return;
		}
				
		// The array grows to at least double plus two: capacity 16 needing 20 becomes 34, while
		// needing 50 gives exactly 50.
		int newCapacity = Math.max(minimumCapacity, contents.length * 2 + 2);
		char[] newContents = new char[newCapacity];
		System.arraycopy(contents, 0, newContents, 0, length);
		contents = newContents;
	}
	
	public void setLength(int newLength)
	{
		if (newLength > length) 
		{
			ensureCapacity(newLength);
			// Slots added by growing are zero-filled so earlier characters can't reappear.
			// Shrinking only lowers length.
			Arrays.fill(contents, length, newLength, (char) 0);
		}
		length = newLength;
	}
	
	public WilyStringBuilder setString(String newString)
	{
		if (newString == null)
			throw new NullPointerException();

		// Length is reset first so ensureCapacity copies none of the old text.
		length = 0;
		int newLength = newString.length();
		ensureCapacity(newLength);
		newString.getChars(0, newLength, contents, 0);
		length = newLength;
		return this;
	}
	
	public int indexOf(char[] charsToLookFor)
	{
		if (charsToLookFor == null)
			throw new NullPointerException();

		if (charsToLookFor.length == 0)
			return 0;
		
		if (charsToLookFor.length > length)
			return NOT_FOUND;
		
		// This is the last start at which the pattern still fits: with length 5 and a 2-char
		// pattern, i runs 0 to 3.
		int maxIndex = length - charsToLookFor.length + 1;
		for (int i = 0; i < maxIndex; i++)
		{
			if (contents[i] == charsToLookFor[0])
			{
				boolean found = true;
				for (int j = 1; j < charsToLookFor.length; j++)
				{
					if (contents[i+j] != charsToLookFor[j])
					{
						found = false;
						break;
					}
				}
				
				if (found)
				{
					return i;
				}
			}
		}
		
		return NOT_FOUND;
	}
	
	public String toString()
	{
		return new String(contents, 0, length);
	}
}
