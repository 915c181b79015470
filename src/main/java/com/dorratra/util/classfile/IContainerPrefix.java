package com.dorratra.util.classfile;

/**
 * A prefix that container names are matched against.
 */
public interface IContainerPrefix
{
}
