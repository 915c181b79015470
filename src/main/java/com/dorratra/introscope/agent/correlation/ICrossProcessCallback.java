/*
 * Lets the parameter map be filled from a stack element rather than from invocation data.
 */
package com.dorratra.introscope.agent.correlation;

import com.dorratra.introscope.agent.trace.IStackElement;

import java.util.Map;

public interface ICrossProcessCallback {
	void IInvocationDataParameterCallback_addParameters(IStackElement data, final Map parameters);
}
