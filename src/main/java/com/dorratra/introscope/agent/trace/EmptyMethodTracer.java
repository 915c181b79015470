/*
 * Implements the whole parameterized method tracer callback set with empty bodies, so
 * initialization, parameter and return value capture, thrown exceptions, invocation object and
 * start/finish calls are all accepted and discarded. Nothing is stored, so one instance holds no
 * per-call state.
 */
package com.dorratra.introscope.agent.trace;

public final class EmptyMethodTracer implements IParameterizedMethodTracer
{
	
public EmptyMethodTracer()
{
	super();
}

/**
 * Ignores the tracer instance and method identity; no later callback depends on them here.
 */
public void IMethodTracer_initialize(Object tracerInstance, String className, String methodName, String methodDescriptor)
{
}

public void IParameterizedMethodTracer_allocateSpace(String methodDescriptor)
{
	
}

/**
 * One overload exists per primitive type plus Object, so callers can pass each argument at its own
 * type without boxing; every overload ignores both index and value.
 */
public void IParameterizedMethodTracer_setParameter(int index, byte value)
{
	
}

public void IParameterizedMethodTracer_setParameter(int index, char value)
{
	
}

public void IParameterizedMethodTracer_setParameter(int index, double value)
{
	
}

public void IParameterizedMethodTracer_setParameter(int index, float value)
{
	
}

public void IParameterizedMethodTracer_setParameter(int index, int value)
{
	
}

public void IParameterizedMethodTracer_setParameter(int index, long value)
{
	
}

public void IParameterizedMethodTracer_setParameter(int index, short value)
{
	
}

public void IParameterizedMethodTracer_setParameter(int index, boolean value)
{
	
}

public void IParameterizedMethodTracer_setParameter(int index, Object value)
{
	
}

public void IMethodTracer_startTrace()
{
	
}

public void IMethodTracer_finishTrace()
{
	
}

/**
 * Mirrors the parameter overloads for the return value, again one per primitive type plus Object,
 * all ignored.
 */
public void IParameterizedMethodTracer_setReturnValue(byte value)
{
	
}

public void IParameterizedMethodTracer_setReturnValue(char value)
{
	
}

public void IParameterizedMethodTracer_setReturnValue(double value)
{
	
}

public void IParameterizedMethodTracer_setReturnValue(float value)
{
	
}

public void IParameterizedMethodTracer_setReturnValue(int value)
{
	
}

public void IParameterizedMethodTracer_setReturnValue(long value)
{
	
}

public void IParameterizedMethodTracer_setReturnValue(short value)
{
	
}

public void IParameterizedMethodTracer_setReturnValue(boolean value)
{
	
}

public void IParameterizedMethodTracer_setReturnValue(Object value)
{
	
}

/**
 * Thrown exceptions arrive as a plain Object and are dropped like every other value.
 */
public void IParameterizedMethodTracer_setThrownException(Object value)
{
	
}

public void IMethodTracer_setInvocationObject(Object invocationObject)
{
	
}

}
