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
 * Reports errors only for invocations that threw a qualifying exception, with the thrown exception
 * passed to qualification and snapshots.
 */
public class MethodThrewErrorReportingTracer 
	extends ASingleInstanceTracerFactory
	implements ICacheableInvocationDataTracerFactory
{
	private final ReentrancyLevel fReentrancyLevel =
		calculateReentrancyLevel(ReentrancyLevel.kNone);
	

	/**
	 * Can be subclassed for different errors that qualify
	 * @param data
	 * @return
	 */
	protected boolean qualifyingExceptionWasThrown(InvocationData data)
	{
		// The default qualification is any thrown exception; subclasses can narrow this down.
		return data.hasInvocationThrownException();
	}
	

	public MethodThrewErrorReportingTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) 
	{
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
		// The message may be null when no error message can be fetched; it is built before
		// qualification is checked.
		String errMsg = constructErrorMessage(data);
		// Both checks must hold, and the throwable itself is offered to qualification here, unlike
		// the per-tracer metric check.
		if (qualifyingExceptionWasThrown(data) && ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), data.getInvocationThrownException(), errMsg))
		{
			decorateTransactionTraceWithErrorData(data, errMsg);
			IStackElement topElement = data.getVirtualCursor().getTopOfStack();
			// When another element is on top of the virtual stack, the metric and snapshot are
			// attributed to it and carry the thrown error.
			if (topElement != data)
			{	
				Throwable error = data.getInvocationThrownException();
				incrementErrorMetric(topElement);
				constructAndSendErrorSnapshot (topElement, error, errMsg); 
			}
			else
			{
				incrementErrorMetric(data);
				constructAndSendErrorSnapshot (data, errMsg); 
			}
			
			data.incrementErrorMetric();
		}
		
		// Runs whether or not the main error qualified, and returns early when nothing was thrown.
		createOwnMetricError(data);
	}

	/**
	 * Increment this tracer's own error count metric when an exception was thrown
	 * @param data
	 */
	protected void createOwnMetricError(InvocationData data)
	{
		Throwable error = data.getInvocationThrownException();
		if (error == null)
			return;
		
		String component = formatParameterizedResource(data);
		// Builds "<resource>: <exception class>: <message>", and the message part may read "null",
		// for example "Res: java.io.IOException: null".
		String errorMessage = component + ": " + error.getClass().getName() + ": " + error.getMessage();
		// A null throwable is passed here, so qualification for this tracer's own counter is
		// decided by the message alone.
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
				// A name clash with a metric of another type drops the increment and only asserts.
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
	 * Construct the error message from the thrown exception, prefixed by the last blame point component if any
	 * @param data
	 * @return
	 */
	protected String constructErrorMessage(InvocationData data)
	{	
		// Without a fetched message the result is null and no blame point prefix is looked up.
		String errorMessage = ErrorFeature.fetchErrorMessage(data);
		if (errorMessage != null)
		{
			String component = getComponentNameOfLastBlamePoint(data);
			if (component != null)
				return component + ": " + errorMessage;
			
			return errorMessage;
		}
		
		return null;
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
		ITracer[] tracers = data.getTracersByType(null);
		int length = tracers.length;
		// The scan goes innermost first and returns the first non-null component name from a blame
		// point tracer.
		for (int i = length - 1; i >= 0; i--)
		{
			if (tracers[i] == null)
				continue;
			
			if ( (tracers[i] instanceof BlamePointTracer) || (tracers[i] instanceof com.dorratra.introscope.agent.trace.BlamePointTracer) )
			{
				componentName = data.getComponentNameAt(i);
				if (componentName != null)
					return componentName;
				
			}
		}
		
		return componentName;
	}
	
	
	
	public void ITracer_startTrace(int tracerindex, InvocationData data) 
	{
		//Nothing additional is done in here
	}


	public ReentrancyLevel ITracerFactory_getReentrancyLevel() 
	{
		return fReentrancyLevel;
	}

	public boolean ITracerFactory_isShutoff() {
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
}
