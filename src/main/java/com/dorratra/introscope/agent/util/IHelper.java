/*
 * Declares one dispatch call in five arities: a trace object and an int selector, followed by zero
 * to three fixed arguments or three plus varargs.
 */
package com.dorratra.introscope.agent.util;

public interface IHelper
{
    Object invoke(Object traceObject, int help);
    Object invoke(Object traceObject, int help, Object arg);
    Object invoke(Object traceObject, int help, Object arg1, Object arg2);
    Object invoke(Object traceObject, int help, Object arg1, Object arg2, Object arg3);
    Object invoke(Object traceObject, int help, Object arg1, Object arg2, Object arg3, Object... args);
}
