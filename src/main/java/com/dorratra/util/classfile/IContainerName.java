package com.dorratra.util.classfile;

/**
 * The name of the unit that holds classes (for Java names, the one default container).
 */
public interface IContainerName
{
	/**
	 * For the default container of Java names this is empty.
	 */
	public abstract String getSimpleName();
}
