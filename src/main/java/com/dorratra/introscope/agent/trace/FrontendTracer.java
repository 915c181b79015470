package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Set;

/**
 * Blame point tracer that reports its component as a frontend, unless the
 * invoked class is listed in the "is.frontend.unless" parameter.
 */
public class FrontendTracer extends BlamePointTracer
{

private static final String kIsFrontendUnless = "is.frontend.unless";

private Set fIsFrontendUnless;

private static final String kFrontendsCategoryPrefix = "Frontends|";

// Set when the invoked class of the latest start is in the skip list; disables the finish.
private boolean isSkippedClass = false;
	
public FrontendTracer(IAgent agent, AttributeListing params, ProbeIdentification probeId, Object sampleTracedObj) {
	super(agent, params, probeId, sampleTracedObj);

	// The comma-separated list is trimmed into a set, and it is matched against exact class names
	// in ITracer_startTrace.
	String skippedClasses = getParameter(kIsFrontendUnless);
	fIsFrontendUnless = StringUtils.parseAndTrimListToSet(skippedClasses,",");
}

protected Set getClassesToSkip() {
	return fIsFrontendUnless;
}

protected void setSkippedClass() {
	isSkippedClass = true;
}

protected boolean isSkippedClass() {
	return isSkippedClass;
}

/**
 * @return True if there is already an open frontend
 */
protected boolean hasFrontend() {
	return getComponentTracer().hasFrontend();
}

protected String getFrontendNameForComponent(String componentName) {
	return kFrontendsCategoryPrefix + componentName;
}

protected void addComponentToBlameStack(String frontendName, InvocationData invocationData) {
	super.addComponentToBlameStack(frontendName, invocationData);
	// Passing false means the stack is only looked up, not created. It has just been populated by
	// the super call above.
	IBlameStack componentStack = invocationData.getStack(getComponentTracer(),false);
	getComponentTracer().setFrontend(componentStack, frontendName);
}

protected String getComponentName(InvocationData data) {
	return getFrontendNameForComponent(super.formatParameterizedName(data));
}

protected void doStartFrontendTrace(int tracerIndex, InvocationData invocationData, String frontendName) {
	doStartBlamePointTrace(tracerIndex, invocationData, frontendName);
}

protected void doFinishFrontendTrace(int tracerIndex, InvocationData invocationData, String frontendName) {
	doFinishBlamePointTrace(tracerIndex, invocationData, frontendName); 
}

public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
	// A null invocation object, as in a static call, falls back to the probe's declared class
	// name. Otherwise the runtime subclass name is used, so a listed subclass is skipped even when
	// the probe is on its parent.
	Object invocationObject = invocationData.getInvocationObject();
	String currentClassName;
	if (invocationObject == null) {
		currentClassName = 
			invocationData.getProbeInformation().getProbeIdentification().getProbeClassName();
	}
	else {
		currentClassName = invocationObject.getClass().getName();
	}
	// Set at each start, so finishTrace skips only when the latest start was for a skipped class.
	isSkippedClass = false;
	if(getClassesToSkip().contains(currentClassName)) {
		isSkippedClass = true;
		return;
	}
	super.ITracer_startTrace(tracerIndex, invocationData);
}

public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
	// Finishing must mirror the start. When the start was skipped, nothing was pushed, so neither
	// super nor frontBoundaryPopped may run.
	if(isDisabled()) return;
	super.ITracer_finishTrace(tracerIndex, invocationData);
	
	// The component name is read after the super call, using this tracer's index, and is passed to
	// frontBoundaryPopped.
	final String componentName = invocationData.getComponentNameAt(tracerIndex);
	
	getComponentTracer().frontBoundaryPopped(componentName);
}

/**
 * While a frontend is already open, this factory reports itself shut off.
 */
public boolean ITracerFactory_isShutoff() {
	return hasFrontend();
}

protected boolean isDisabled() {
	return isSkippedClass;
}

protected IIntegerAggregatingDataAccumulator createTimerDataAccumulator(String metricName) {
	return getDataAccumulatorFactory().safeGetFrontendIntegerAverageDataAccumulator(metricName);
}

protected ILongIntervalCounterDataAccumulator createPerIntervalDataAccumulator(String metricName) {
	return getDataAccumulatorFactory().safeGetFrontendLongIntervalCounterDataAccumulator(metricName);
}

protected IIntegerFluctuatingCounterDataAccumulator createConcurrentInvocationDataAccumulator(String name) {
	return getDataAccumulatorFactory().safeGetFrontendIntegerFluctuatingCounterDataAccumulator(name);
}

protected ILongIntervalCounterDataAccumulator createErrorsDataAccumulator(String metricName) {
	return getDataAccumulatorFactory().safeGetFrontendLongIntervalCounterDataAccumulator(metricName);
}

protected IIntegerFluctuatingCounterDataAccumulator createStallsDataAccumulator(String name) {
	return getDataAccumulatorFactory().safeGetFrontendIntegerAggregatingFluctuatingCounterDataAccumulator(name);
}

}
