/*
 * On finish, reports an exception thrown by the traced invocation as an error attributed to the
 * top element of the virtual stack. It builds a message and checks that the error qualifies for
 * the current transaction. It then updates an error repository, bumps an upstream error metric,
 * sends a snapshot and decorates transactions. Start does nothing.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class LegacyCompatibleErrorReportingTracer
	extends com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory
{

	public LegacyCompatibleErrorReportingTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}


	public void ITracer_finishTrace(int tracerIndex, InvocationData data) 
	{			
		// Invocations that finish without an exception report nothing.
		if (data.hasInvocationThrownException())
		{
			Throwable error = data.getInvocationThrownException();
			String errMsg = buildErrorMessage(data);

			IStackElement topElement = VirtualStack.peek();
			// The qualification check runs before the null test, so it is evaluated even when the
			// virtual stack is empty. The repository, metric, snapshot and decoration calls below
			// all run only with a non-null top element.
			if (ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), error, errMsg) && topElement != null)
			{	
				ErrorFeature.createAndUpdateErrorRepository(getFormattedName(), getDataAccumulatorFactory(), data, getAgent());
				ErrorFeature.incrementUpstreamErrorMetric(data);
				ErrorFeature.constructAndSendErrorSnapshotToServerWithOtherStackElementOnTop (data, errMsg, getAgent(), topElement);	
				ErrorFeature.decorateTransactionsWithErrorOnOtherStackElement(data, errMsg, topElement);
			}
		}
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data)   {
		// Nothing to do
	}


	@Override
	protected IDataAccumulator createDataAccumulator(
			String formattedMetricName) {
		// The error repository is created when the trace finishes
		return null;
	}
	
	/**
	 * Build the error message
	 * @param data
	 * @return normal error message
	 */
	private String buildErrorMessage(InvocationData data)
	{
			// No space follows the colon, so resource "Backends|Db" with message "timeout" gives
			// "Backends|Db:timeout". A null message is concatenated as the text null.
			String errMsg = getFormattedResource() + ":" + ErrorFeature.fetchErrorMessage(data);
			
			return errMsg;
	
	}
}
