/*
 * Declares a callback that performs an action on one untyped object.
 */
package com.dorratra.util.adt;

public interface IObjectAction
{
    public void execute(Object obj);
}
