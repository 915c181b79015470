/*
 * Declares a predicate that reports whether an untyped object matches.
 */
package com.dorratra.util.adt;

public interface IObjectFilter
{
    public boolean matches(Object obj);
}
