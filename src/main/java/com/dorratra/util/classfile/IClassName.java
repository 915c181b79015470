package com.dorratra.util.classfile;

/**
 * A class name made of an optional container, a package and a simple name.
 */
public interface IClassName
{
	/**
	 * For Java names this is the one default container, whose simple name is empty. That makes the
	 * container-qualified string start with an empty name.
	 */
	public abstract IContainerName getContainerName();
	public abstract IPackageName getPackageName();
	/**
	 * Package and simple name with '/' separators, e.g. "java/lang/String".
	 */
	public abstract String getPackageAndNameString();
	public abstract String getContainerAndPackageAndNameString();
	/**
	 * Package and simple name with '.' separators, as Class.forName expects.
	 */
	public abstract String getReflectionFriendlyQualifiedNameString();
	public abstract boolean looselyMatches( final IClassName const_candidate );
}
