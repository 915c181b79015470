package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * Reports an error every time the probed method completes, whether or not it threw, so no
 * exception is passed to qualification or snapshots.
 */
public class MethodCompletedErrorReportingTracer
	extends ASingleInstanceTracerFactory
	implements ICacheableInvocationDataTracerFactory
{

	private final ReentrancyLevel fReentrancyLevel =
		calculateReentrancyLevel(ReentrancyLevel.kNone);


	public MethodCompletedErrorReportingTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) 
	{			
		doFinishTrace(tracerIndex, data);
	}


	/**
	 * Allows subclasses to perform blame point processing (normal processing process regardless of error)
	 * @param tracerIndex
	 * @param data
	 */
	protected void doFinishTrace(int tracerIndex, InvocationData data)
	{	
		String errMsg = constructErrorMessage(data);
		// The null throwable tells qualification there is no exception; only the message decides
		// whether this completion counts as an error.
		if (ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, errMsg))
		{
			decorateTransactionTraceWithErrorData(data, errMsg);
			// When another element sits above this invocation on the virtual stack, the metric and
			// snapshot go to that element instead of this one.
			IStackElement topElement = data.getVirtualCursor().getTopOfStack();
			if (topElement != data)
			{	
				incrementErrorMetric(topElement);
				// No exception exists on a plain completion, so the snapshot is sent with a null
				// error.
				constructAndSendErrorSnapshot (topElement, null, errMsg); 
			}
			else
			{
				incrementErrorMetric(data);
				constructAndSendErrorSnapshot (data, errMsg); 
			}
			
			// This invocation's own error count is incremented in both branches once the error
			// qualifies.
			data.incrementErrorMetric();
		}
		
		// Runs even when the main error did not qualify, because it is qualified separately
		// against a message built only from probe information.
		createOwnMetricError(data);
	}
	

	/**
	 * Increment this tracer's own error count metric
	 * @param data
	 */
	private void createOwnMetricError(InvocationData data)
	{
		String errorMessage = constructErrorMessageFromProbeInfo(data);
		if (ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, errorMessage))
		{
			String name = formatParameterizedName(data);
			try 
			{
				// Increment by one to track the number of times the error has occurred.
				getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
			}
			catch (ESEException exc)
			{
				// The counter name resolved to a metric of another type; the increment is dropped
				// and only an assertion failure is raised.
				Assertion.wilyFail("Metric type conflict");
			}
		}
	}
	
	
	/**
	 * Decorate the transactions with the error message. Each different topmost stack element implementation (executable vs tracers)
	 * will need to format/record differently, so a method was extracted here to allow subclassing.
	 * @param data
	 */
	protected void decorateTransactionTraceWithErrorData(InvocationData data, String errMsg)
	{
		ErrorFeature.decorateTransactionsWithError(data, errMsg);
	}

	
	/**
	 * Increment the error metric associated with the current instantation of this class for the calling stack element
	 * @param data
	 */
	protected void incrementErrorMetric(IStackElement data)
	{
		ErrorFeature.incrementErrorMetric(data);
	}

	
	/**
	 * Construct the error message 
	 * @param data
	 * @return
	 */
	protected String constructErrorMessage(InvocationData data)
	{	
		// The probe message is "<resource>: <class>.<method> was called", prefixed by the last
		// blame point component when one is found, for example "Comp: Res: A.b was called".
		String errorMessage = constructErrorMessageFromProbeInfo(data);
		
		String component = getComponentNameOfLastBlamePoint(data);
		if (component != null)
			return component + ": " + errorMessage;
		
		return errorMessage;
	}
	
	
	/**
	 * Construct the error message from the entry of where this probe is running
	 * @param data
	 * @return
	 */
	private String constructErrorMessageFromProbeInfo(InvocationData data)
	{
		ProbeIdentification probe = data.getProbeInformation().getProbeIdentification();
		String errorMessage =  getFormattedResource() + ": " + probe.getRuntimeFullClassName()  + "." 
			+ probe.getProbeMethodName() + " was called"; 
		
		return errorMessage;
	}
	
	/**
	 * Construct and send the error snapshot associated with the current instantation of this class and the calling stack element
	 * @param data
	 * @param errMsg
	 */
	protected void constructAndSendErrorSnapshot(InvocationData data, String errMsg)
	{
		ErrorFeature.constructAndSendErrorSnapshotToServer (data, errMsg, getAgent());
	}
	
	
	/**
	 * Construct and send the error snapshot associated with the current instantation of this class and the calling stack element
	 * @param topElement
	 * @param error
	 * @param errMsg
	 */
	protected void constructAndSendErrorSnapshot(IStackElement topElement, Throwable error, String errMsg)
	{
		ErrorFeature.constructAndSendErrorSnapshotToServer (topElement, error, errMsg, getAgent());
	}
	
	

	
	public String getComponentNameOfLastBlamePoint(InvocationData data)
	{	
		String componentName = null;
		// Tracers are scanned from the end, so the innermost blame point with a component name
		// wins; null slots are skipped.
		ITracer[] tracers = data.getTracersByType(null);
		int length = tracers.length;
		for (int i = length - 1; i >= 0; i--)
		{
			if (tracers[i] == null)
				continue;
			
			// Both the package-local and the trace-package BlamePointTracer types count as blame
			// points.
			if ( ((tracers[i] instanceof BlamePointTracer) || (tracers[i] instanceof com.dorratra.introscope.agent.trace.BlamePointTracer)) )
			{
				componentName = data.getComponentNameAt(i);
				if (componentName != null)
					return componentName;
				
			}
		}
		
		// Returns null when no blame point tracer has a component name.
		return componentName;
	}
	
	
	public void ITracer_startTrace(int tracerindex, InvocationData data) 
	{
		//Nothing additional is done in here
	}

	
	public boolean ITracerFactory_isShutoff() 
	{	
		return false;
	}


	public boolean canCacheInvocationData() {
		return true;
	}


	public boolean canCacheTracerInstances() {
		return true;
	}


	public boolean canCacheComponentNames() {
		return true;
	}


	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}


}
