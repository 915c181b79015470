/*
 * Captures the status, headers and content type that an application sets on a servlet response,
 * for later use in the recorded response header. For each probed response call, the tracer chooses
 * by method name which static setter of BizRecordingDataWrapper to call. It keys each call by the
 * response object itself. The setter updates the wrapper registered for that response on the
 * current thread, or the shared null wrapper if none is registered.
 */
package com.dorratra.introscope.agent.bizrecording;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

import java.util.Date;

public class BizRecordingServletResponseTracer extends ASingleInstanceTracerFactory implements ITracer {

	public BizRecordingServletResponseTracer(IAgent agent, 
			AttributeListing parameters, ProbeIdentification id,
			Object firstTraceObject) {
		super(agent, parameters, id, firstTraceObject);
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	/**
	 * Never shuts off, so every probed response call is handled.
	 */
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// The invocation object is the response whose method is being called. It is the identity
		// key under which the request-side wrapper was registered.
		Object key = data.getInvocationObject();
		String methodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
		if (methodName.equals("sendError") || methodName.equals("setStatus")) {
			int sc = ((Integer)data.getInvocationParameterAsObject(0)).intValue();
			// The one-argument forms, setStatus(int) and sendError(int), record no message.
			if (data.getInvocationParameterCount() == 1) {
				BizRecordingDataWrapper.setStatusCode(key, sc, null);
			} else {
				String msg = (String) data.getInvocationParameterAsObject(1);
				BizRecordingDataWrapper.setStatusCode(key, sc, msg);
			}
		}
		else if (methodName.equals("setHeader")) {
			String name = (String) data.getInvocationParameterAsObject(0);
			String value = (String) data.getInvocationParameterAsObject(1);
			BizRecordingDataWrapper.setHeader(key, name, value);
		}
		else if (methodName.equals("setDateHeader")) {
			String name = (String) data.getInvocationParameterAsObject(0);
			long dateVal = ((Long) data.getInvocationParameterAsObject(1)).longValue();
			// convert the long value to a string
			String value = new Date(dateVal).toString();
			BizRecordingDataWrapper.setHeader(key, name, value);
		}
		else if (methodName.equals("setIntHeader")) {
			String name = (String) data.getInvocationParameterAsObject(0);
			// Integer header values are recorded as decimal strings.
			String value = ((Integer) data.getInvocationParameterAsObject(1)).toString();
			BizRecordingDataWrapper.setHeader(key, name, value);
		}
		else if (methodName.equals("addHeader")) {
			String name = (String) data.getInvocationParameterAsObject(0);
			String value = (String) data.getInvocationParameterAsObject(1);
			// The add variants go to the wrapper's addHeader rather than setHeader.
			BizRecordingDataWrapper.addHeader(key, name, value);
		}
		else if (methodName.equals("addDateHeader")) {
			String name = (String) data.getInvocationParameterAsObject(0);
			long dateVal = ((Long) data.getInvocationParameterAsObject(1)).longValue();
			// convert the long value to a string
			String value = new Date(dateVal).toString();
			BizRecordingDataWrapper.addHeader(key, name, value);
		}
		else if (methodName.equals("addIntHeader")) {
			String name = (String) data.getInvocationParameterAsObject(0);
			String value = ((Integer) data.getInvocationParameterAsObject(1)).toString();
			BizRecordingDataWrapper.addHeader(key, name, value);
		}
		else if (methodName.equals("setContentType")) {
			// Content type is stored separately, and the response header adds it as its own line.
			String contentType = (String) data.getInvocationParameterAsObject(0);
			BizRecordingDataWrapper.setContentType(key, contentType);
		}
	}

	/**
	 * There is nothing to do here, because every value is recorded when the call starts.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// nothing to do
	}
}
