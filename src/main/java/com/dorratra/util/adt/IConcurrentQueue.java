/*
 * Declares a minimal untyped queue: offer adds, poll removes, peek inspects the head.
 */
package com.dorratra.util.adt;

public interface IConcurrentQueue
{
    public void offer(Object obj);
    public Object poll();
    public Object peek();
}
