/*
 * Wraps the standard HttpServlet dispatch in an agent tracer, so that each service call is
 * measured. service gets a parameterized tracer from AgentShim, keyed by the fixed hash code,
 * class name, method name and descriptor, and set up by the encoding string. It stores request and
 * response as tracer parameters 0 and 1, starts the trace, hands off to HttpServlet.service, and
 * finishes the trace in a finally block.
 */
package com.dorratra.introscope.agent.probe.servlet;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

public class ManagedHttpServlet extends HttpServlet {

	private static final long serialVersionUID = -6264676874090069408L;

	private static final int kProbeHashCode = -755650049;

	private static final String kServiceClassName = "com.dorratra.introscope.agent.probe.servlet.ManagedHttpServlet";

	private static final String kServiceMethodName = "service";

	/**
	 * JVM method descriptor for void service(ServletRequest, ServletResponse), matching the method
	 * below.
	 */
	private static final String kServiceMethodDescriptor = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V";

	/**
	 * Comma-separated list pairing each tracer class with its name= option; {classname} and
	 * {method} are placeholders, and some entries add &-separated options such as useblame and
	 * threshold.
	 */
	private static final String kServletTracerEncoding = ",com.dorratra.introscope.agent.trace.HttpServletTracer,name=Servlets,com.dorratra.introscope.agent.trace.MethodTimer,name=Servlets:Average Response Time (ms),com.dorratra.introscope.agent.trace.PerIntervalCounter,name=Servlets:Responses Per Interval,com.dorratra.introscope.agent.trace.MethodTimer,name=Servlets|{classname}:Average Response Time (ms)&useblame=true,com.dorratra.introscope.agent.trace.PerIntervalCounter,name=Servlets|{classname}:Responses Per Interval&useblame=true,com.dorratra.introscope.agent.trace.MethodRateTracer,name=Servlets:Responses Per Second,com.dorratra.introscope.agent.trace.MethodRateTracer,name=Servlets|{classname}:Responses Per Second&useblame=true,com.dorratra.introscope.agent.trace.StalledMethodTracer,name=Servlets|{classname}|{method}:Stalled Method Count&threshold=30000,com.dorratra.introscope.agent.trace.ConcurrentInvocationCounter,name=Servlets:Concurrent Invocations,com.dorratra.introscope.agent.trace.ConcurrentInvocationCounter,name=Servlets|{classname}:Concurrent Invocations";

	/**
	 * Runs the servlet call inside the agent's parameterized tracer,
	 * passing request and response as tracer parameters.
	 */
	public void service(ServletRequest request, ServletResponse response)
			throws ServletException, IOException

	{
		IParameterizedMethodTracer paramTracer = AgentShim.ProbeBuilderEntryPoint_loadParameterizedTracer(
			kProbeHashCode,
			kServiceClassName,
			kServiceMethodName,
			kServiceMethodDescriptor,
			this,
			kServletTracerEncoding.intern()
			);
		// Parameters are set before startTrace, so slots 0 and 1 already hold request and response
		// when the trace begins.
		paramTracer.IParameterizedMethodTracer_setParameter(0, request);
		paramTracer.IParameterizedMethodTracer_setParameter(1, response);
		paramTracer.IMethodTracer_startTrace();
		try {

			super.service(request, response);
		} finally {
			// Inside finally, so the trace is finished even when super.service throws
			// ServletException, IOException or a runtime exception.
			paramTracer.IMethodTracer_finishTrace();	
		}

	}
}
