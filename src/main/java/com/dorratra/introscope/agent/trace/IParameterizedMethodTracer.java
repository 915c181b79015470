/*
 * Declares the callbacks through which an instrumented method's arguments, return value and thrown
 * exception reach a method tracer. Each kind of value has one overload per Java primitive type
 * plus an Object overload, so a caller can pass a value without boxing it.
 */
package com.dorratra.introscope.agent.trace;

public interface IParameterizedMethodTracer extends IMethodTracer {
    /**
     * The parameterIndex selects which argument of the traced method is being reported; the second
     * argument's type picks the overload.
     */
    void IParameterizedMethodTracer_setParameter(int parameterIndex, byte value);

    void IParameterizedMethodTracer_setParameter(int parameterIndex, char value);

    void IParameterizedMethodTracer_setParameter(int parameterIndex, double value);

    void IParameterizedMethodTracer_setParameter(int parameterIndex, float value);

    void IParameterizedMethodTracer_setParameter(int parameterIndex, int value);

    void IParameterizedMethodTracer_setParameter(int parameterIndex, long value);

    void IParameterizedMethodTracer_setParameter(int parameterIndex, short value);

    void IParameterizedMethodTracer_setParameter(int parameterIndex, boolean value);

    void IParameterizedMethodTracer_setParameter(int parameterIndex, Object value);

    /**
     * The return value needs no index because a method has at most one.
     */
    void IParameterizedMethodTracer_setReturnValue(byte value);

    void IParameterizedMethodTracer_setReturnValue(char value);

    void IParameterizedMethodTracer_setReturnValue(double value);

    void IParameterizedMethodTracer_setReturnValue(float value);

    void IParameterizedMethodTracer_setReturnValue(int value);

    void IParameterizedMethodTracer_setReturnValue(long value);

    void IParameterizedMethodTracer_setReturnValue(short value);

    void IParameterizedMethodTracer_setReturnValue(boolean value);

    void IParameterizedMethodTracer_setReturnValue(Object value);

    /**
     * A thrown exception arrives only as an Object, with no primitive overloads.
     */
    void IParameterizedMethodTracer_setThrownException(Object value);

}
