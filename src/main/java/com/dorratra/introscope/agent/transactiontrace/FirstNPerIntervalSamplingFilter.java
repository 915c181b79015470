package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Encapsulates default logic for transaction trace sampling.
 * 
 */
public class FirstNPerIntervalSamplingFilter extends ASamplingFilter
{
	private ITransactionEnvironment fTransactionEnv;

	// store the info that filter condition has been passed so that it can be addressed in the passes filter call
	private static ThreadLocal sFilterPassIndicator = new ThreadLocal()
	{
		protected Object initialValue()
		{
			return Boolean.FALSE;
		}
	};

	public FirstNPerIntervalSamplingFilter(IntervalHeartbeat hb, IndexedProperties indexedProperties, ITransactionEnvironment transactionEnv, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
	{
		this.fTransactionEnv = transactionEnv;
		// Sampling state is static in SamplingHelper, so every instance shares a single countdown.
		SamplingHelper.initIfNeccessary();
	}

	/** {@inheritDoc} */
	public void updateSamplingInteval(long samplingInterval)
	{
		SamplingHelper.updateSamplingDuration(samplingInterval);
	}

	/** {@inheritDoc} */
	public void updateSamplesPerInterval(int samplesPerInterval)
	{
		SamplingHelper.updateSamplesPerInterval(samplesPerInterval);
	}

	/** {@inheritDoc} */
	public boolean isSamplingSetInAgentProperties()
	{
		return SamplingHelper.isSamplingSetInAgentProperties();
	}

	// ///////////////////////////////////////////////////////////
	// Methods from ITransactionTraceFilter interface
	// ///////////////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 * 
	 * Impl : returns -1 hence this filter will be encountered irrespective of its position on the chain
	 */
	public int ITransactionTraceFilter_getFilterType()
	{
		// run as the first filter out of the set of filters we get from traceconfig
		return -1;
	}

	// not being used currently, feel free to provide the text
	public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer)
	{
		return null;
	}

	// not being used currently, feel free to provide the text
	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer)
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Impl : reads the per-thread indicator set by shouldCollect and resets it.
	 */
	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root)
	{
		// Correct only if passesFilter runs on the same thread that called shouldCollect.
		boolean result = ((Boolean) sFilterPassIndicator.get()).booleanValue();

		// Remove the trace pass indicator, irrespective of whether this txn is traced or not. We want to store info
		// only if we actually trace the given transaction.
		sFilterPassIndicator.set(Boolean.FALSE);

		return result;
	}

	// nothing to write
	public void ITransactionTraceFilter_write(DataOutput out) throws IOException
	{

	}

	/** {@inheritDoc} */
	public boolean isHeadFilter()
	{
		// filter accounting done in shouldCollect
		return true;
	}

	// ///////////////////////////////////////////////////////////
	// Methods from ISamplingTransactionTraceFilter
	// ///////////////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 * 
	 * Impl : returns true for URL transactions while the sampling countdown has not expired.
	 */
	public boolean shouldCollect(Map parameters)
	{
		// Only URL transactions are sampled; the countdown check short-circuits and is skipped for
		// non-URL contexts.
		boolean result = fTransactionEnv.isURLTracingContext() && SamplingHelper.samplingCountdownNotExpired();

		if (result)
		{
			setPassedFilter();
		}

		return result;
	}

	/** Marks the current thread's transaction as having passed this filter */
	private void setPassedFilter()
	{
		sFilterPassIndicator.set(Boolean.TRUE);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Impl : return an empty set
	 */
	public Set getFilterTypes()
	{
		return Collections.EMPTY_SET;
	}

	// ///////////////////////////////////////////////////////////
	// Methods from Externalizable interface
	// ///////////////////////////////////////////////////////////

	/** no impl */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{

	}

	/** no impl */
	public void writeExternal(ObjectOutput out) throws IOException
	{

	}
}
