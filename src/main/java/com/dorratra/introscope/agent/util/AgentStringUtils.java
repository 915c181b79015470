package com.dorratra.introscope.agent.util;

public class AgentStringUtils
{
    private AgentStringUtils()
    {
        // static methods only.
    }

    /**
     * runs {@link String#indexOf(int)} on s and returns a single element array holding s if it's not found,
     * otherwise, splits the string into [0, i-1], [i+1],
     * 
     * @param s   string to split
     * @param ch  character on which to split
     * @return an array with length 2 upon correct split, and length 1 upon a problem
     */
    public static String[] splitOnIndexOf(String s, char ch)
    {
        // A null input comes back as a one-element array holding null, so callers must check
        // length before taking element 1.
        if( s == null )
        {
            return new String[] { s };
        }
        // Splits at the first occurrence, so "a.b.c" on '.' gives ["a", "b.c"].
        return splitOnIndex(s, s.indexOf(ch));
    }
    
    /**
     * runs {@link String#lastIndexOf(int)} on s and returns a single element array holding s if it's not found,
     * otherwise, splits the string into [0, i-1], [i+1],
     * 
     * @param s   string to split
     * @param ch  character on which to split
     * @return an array with length 2 upon correct split, and length 1 upon a problem
     */
    public static String[] splitOnLastIndexOf(String s, char ch)
    {
        if( s == null )
        {
            return new String[] { s };
        }
        // Splits at the last occurrence, so "a.b.c" on '.' gives ["a.b", "c"].
        return splitOnIndex(s, s.lastIndexOf(ch));
    }

    /**
     * Splits s into two components: [0, index -1], [index + 1]. if index is -1, or greater than the length of s,
     * returns a single element, s.
     * 
     * @param s      string to split
     * @param index  index at which to split (inclusive of low sub, exclusive of high sub) index of -1 is illegal
     * @return an array with length 2 upon correct split, and length 1 upon a problem
     */
    public static String[] splitOnIndex(String s, int index)
    {
        // Index 0 splits into "" and the rest, but length()-1 is allowed too and gives a trailing
        // "". For example "a:" split at 1 gives ["a", ""].
        if( s == null || index < 0 || index >= s.length() )
        {
            return new String[] { s };
        }
        // The character at index is dropped from both halves, so "key=val" split at 3 gives
        // ["key", "val"].
        return new String[] { s.substring(0, index), s.substring(index + 1) };
    }}
