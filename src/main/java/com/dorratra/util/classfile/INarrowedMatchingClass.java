/*
 * Exposes an array of possible key strings through getPossibleKeys.
 */
package com.dorratra.util.classfile;

public interface INarrowedMatchingClass
{
	public String[] getPossibleKeys();
}
