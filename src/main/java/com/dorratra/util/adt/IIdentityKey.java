/*
 * Declares a key wrapper whose get returns the wrapped referent.
 */
package com.dorratra.util.adt;

public interface IIdentityKey<T>
{
     public T get();
}
