/*
 * Implements every IHelper overload as a no-op that returns null, so a subclass overrides only the
 * arities it serves and every other call quietly answers null.
 */
package com.dorratra.introscope.agent.util;

public class BaseHelper implements IHelper
{
    public Object invoke(Object traceObject, int help)
    {
        return null;
    }

    public Object invoke(Object traceObject, int help, Object arg)
    {
        return null;
    }

    public Object invoke(Object traceObject, int help, Object a1, Object a2)
    {
        return null;
    }

    public Object invoke(Object traceObject, int help, Object arg1, Object arg2, Object arg3)
    {
        return null;
    }

    public Object invoke(Object traceObject, int help, Object arg1, Object arg2, Object arg3, Object... args)
    {
        return null;
    }
}
