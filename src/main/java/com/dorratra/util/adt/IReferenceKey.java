/*
 * Declares a key wrapper whose get returns the referenced object.
 */
package com.dorratra.util.adt;

public interface IReferenceKey<T>
{
    public T get();
}
