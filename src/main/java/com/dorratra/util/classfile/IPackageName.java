package com.dorratra.util.classfile;

/**
 * The package part of a class name, for example "java/lang".
 */
public interface IPackageName
{
	/**
	 * Segments joined with '/'; "" for the default package.
	 */
	public abstract String getNameString();
}
