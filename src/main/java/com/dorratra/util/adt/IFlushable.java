/*
 * Declares a single flush operation under a name prefixed with the interface's name.
 */
package com.dorratra.util.adt;

public interface IFlushable
{
    public void IFlushable_flush();
}
