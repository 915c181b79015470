/*
 * Holds a source index, a destination index and a copy flag, which the constructor sets and
 * nothing afterwards changes. toString renders the class name followed by all three values.
 */
package com.dorratra.util;

public class TranspositionSpecifier
{
public TranspositionSpecifier (int fromIndex, int toIndex, boolean doCopy)
{
	fFromIndex = fromIndex;
	fToIndex   = toIndex;
	fDoCopy    = doCopy;
}

public int getFromIndex () 
{
	return fFromIndex;
}

public int getToIndex () 
{
	return fToIndex;
}

public boolean doCopy () 
{
	return fDoCopy;
}

public String toString () {
	return new StringBuffer (getClass().getName())
		   .append (": from = ").append (getFromIndex ())
		   .append (", to = ").append (getToIndex ())
		   .append (", doCopy = ").append (doCopy ())
		   .toString ();
}

private int     fFromIndex;
private int     fToIndex;
private boolean fDoCopy;
}
