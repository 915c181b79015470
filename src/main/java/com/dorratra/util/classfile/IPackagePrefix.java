package com.dorratra.util.classfile;

/**
 * A package name used as a prefix, with or without a trailing separator.
 */
public interface IPackagePrefix
{
}
