/*
 * Same tracing wrapper as ManagedHttpServlet, with its own hash code and class name. Its encoding
 * uses the {packageandclassname} placeholder where the other uses {classname}. The call order is
 * the same: get the tracer from AgentShim, set request and response as parameters 0 and 1, start
 * the trace, call HttpServlet.service, and finish the trace in a finally block.
 */
package com.dorratra.introscope.agent.probe.servlet;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

public class ManagedHttpServletWithPackageName extends HttpServlet {

	private static final long serialVersionUID = 3561096755021764219L;

	/**
	 * Passed to AgentShim together with the class name, method name and descriptor; it differs
	 * from the value in ManagedHttpServlet.
	 */
	private static final int kProbeHashCode = -1312379154;

	private static final String kServiceClassName = "com.dorratra.introscope.agent.probe.servlet.ManagedHttpServletWithPackageName";

	private static final String kServiceMethodName = "service";

	private static final String kServiceMethodDescriptor = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V";

	/**
	 * Same tracer list and option syntax as in ManagedHttpServlet, with every per-class metric
	 * name built from {packageandclassname} instead of {classname}.
	 */
	private static final String kServletTracerEncodingWithPackageName = ",com.dorratra.introscope.agent.trace.HttpServletTracer,name=Servlets,com.dorratra.introscope.agent.trace.MethodTimer,name=Servlets:Average Response Time (ms),com.dorratra.introscope.agent.trace.PerIntervalCounter,name=Servlets:Responses Per Interval,com.dorratra.introscope.agent.trace.MethodTimer,name=Servlets|{packageandclassname}:Average Response Time (ms)&useblame=true,com.dorratra.introscope.agent.trace.PerIntervalCounter,name=Servlets|{packageandclassname}:Responses Per Interval&useblame=true,com.dorratra.introscope.agent.trace.MethodRateTracer,name=Servlets:Responses Per Second,com.dorratra.introscope.agent.trace.MethodRateTracer,name=Servlets|{packageandclassname}:Responses Per Second&useblame=true,com.dorratra.introscope.agent.trace.StalledMethodTracer,name=Servlets|{packageandclassname}|{method}:Stalled Method Count&threshold=30000,com.dorratra.introscope.agent.trace.ConcurrentInvocationCounter,name=Servlets:Concurrent Invocations,com.dorratra.introscope.agent.trace.ConcurrentInvocationCounter,name=Servlets|{packageandclassname}:Concurrent Invocations";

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
			kServletTracerEncodingWithPackageName.intern()
		);
		// Request goes in slot 0 and response in slot 1, before startTrace is called.
		paramTracer.IParameterizedMethodTracer_setParameter(0, request);
		paramTracer.IParameterizedMethodTracer_setParameter(1, response);
		paramTracer.IMethodTracer_startTrace();
		try {

			super.service(request, response);
		} finally {
			// Runs whether super.service returns or throws, so every started trace is finished.
			paramTracer.IMethodTracer_finishTrace();	
		}

	}
}
