package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

/**
 * Passes traces whose duration, or recorded tail threshold value, is at least the configured
 * milliseconds.
 */
public final class ThresholdTransactionTraceFilter extends ATransactionTraceFilter implements ITailParameterTransactionTraceFilter, Externalizable
{
	private static final long serialVersionUID = -6710050481378412060L;

	/**
	 * The threshold setting
	 */
	private long fThresholdInMillis;

	/**
	 * default Constructor
	 */
	public ThresholdTransactionTraceFilter()
	{
		// -1 marks an unset threshold; any nonnegative duration passes it.
		fThresholdInMillis = -1;
	}

	/**
	 * Constructor that takes a threshold in milliseconds
	 */
	public ThresholdTransactionTraceFilter(long thresholdInMillis)
	{
		Assertion.wilyAssert(false);
		fThresholdInMillis = thresholdInMillis;
	}

	/**
	 * @return the fThresholdInMillis
	 */
	public long getThresholdInMillis()
	{
		return fThresholdInMillis;
	}

	/**
	 * Test if the duration of this trace reaches the threshold.
	 *
	 * @param root the root component of the transaction
	 * @return true if should collect/trace this this transactions, false otherwise
	 */
	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root)
	{
		Assertion.wilyAssert(false);
		String traceType = root.getParameterValue("Trace Type");
		// A missing "Trace Type" counts as a normal trace.
		if (traceType != null && !traceType.equals("Normal"))
		{
			return false;  // only normal traces are checked against the threshold
		}
		// Inclusive: a 500 ms trace passes a 500 ms threshold.
		return (root.getDuration() >= fThresholdInMillis);
	}

	public boolean shouldCollect(Map parameters)
	{
		return true;  // always collect
	}

	/**
	 * @return the filter type of threshold filters
	 */
	public static int getFilterType()
	{
		return KTransactionTraceConstants.kThresholdFilterType;
	}

	/**
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_getFilterType()
	 */
	public int ITransactionTraceFilter_getFilterType()
	{
		return getFilterType();
	}

	/**
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_getLocalizedDescription(com.dorratra.util.text.IStringLocalizer)
	 */
	public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer)
	{
		final String value = String.valueOf(getThresholdInMillis());
		return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Threshold_Filter_Description_Message", value);
	}

	/**
	 * Read a ThresholdTransactionTraceFilter from the specified input.
	 *
	 * @param in the DataInput to read the ThresholdTransactionTraceFilter from
	 * @return ThresholdTransactionTraceFilter read from the DataInput
	 * @throws IOException
	 */
	public static ThresholdTransactionTraceFilter read(DataInput in) throws IOException
	{
		ThresholdTransactionTraceFilter filter = new ThresholdTransactionTraceFilter();
		filter.readInternal(in);
		return filter;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		final long thresholdInMillis = getThresholdInMillis();
		// Folds the long into an int the same way Long.hashCode does. Example: 5 gives 5.
		return (int)(thresholdInMillis ^ (thresholdInMillis >>> 32));
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		else if (obj.getClass() != ThresholdTransactionTraceFilter.class)
		{
			return false;
		}
		ThresholdTransactionTraceFilter filter = (ThresholdTransactionTraceFilter)obj;
		return getThresholdInMillis() == filter.getThresholdInMillis();
	}

	/**
	 * @param out
	 * @throws IOException
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_write(java.io.DataOutput)
	 */
	public void ITransactionTraceFilter_write(DataOutput out) throws IOException
	{
		writeInternal(out);
	}

	/**
	 * Write a ThresholdTransactionTraceFilter to the specified output
	 *
	 * @param out the ObjectOutput to write the threshold to
	 * @throws IOException
	 */
	public final void writeExternal(ObjectOutput out) throws IOException
	{
		writeInternal(out);
	}

	/**
	 * Read a ThresholdTransactionTraceFilter from the specified input
	 *
	 * @param in the ObjectInput to read the threshold from
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		readInternal(in);
	}

	/**
	 * Write a ThresholdTransactionTraceFilter to the specified output
	 *
	 * @param out the DataOutput to write the threshold to
	 * @throws IOException
	 */
	public void writeInternal(DataOutput out) throws IOException
	{
		// Eight bytes only, read back by readInternal in the same order.
		out.writeLong(fThresholdInMillis);
	}

	/**
	 * Read a ThresholdTransactionTraceFilter from the specified input
	 *
	 * @param in the DataInput to read the threshold from
	 * @throws IOException
	 */
	private void readInternal(DataInput in) throws IOException
	{
		fThresholdInMillis = in.readLong();
	}

	/**
	 * Return a String representation of this ThresholdTransactionTraceFilter
	 *
	 * @return String representation of this ThresholdTransactionTraceFilter
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("[threshold = ").append(getThresholdInMillis()).append("ms]");
		return buffer.toString();
	}

	/**
	 * Returns a message for this filter suitable for showing to the end user
	 *
	 * @return String containing a message describing the filter
	 */
	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer)
	{
		final long thresholdTimeMillis = getThresholdInMillis();
		return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Threshold_Status_Bar_Text_Millis_Message", Long.toString(thresholdTimeMillis));
	}

	/**
	 * @return true if this filter can be executed during creation of the ATranscationComponent
	 */
	public boolean isHeadFilter()
	{
		return false;
	}

	/**
	 * @param parameters the tail parameters of the transaction
	 * @return true if the recorded threshold value reaches this filter's threshold
	 */
	public boolean ITailParameterTransactionTraceFilter_passesFilter(Map parameters)
	{
		Assertion.wilyAssert(false);
		// The map value must be a Long or this throws ClassCastException; a missing value fails
		// the filter.
		Long thresholdValue = (Long)parameters.get("introscope.transactiontrace.threshold.key");
		if (thresholdValue != null)
		{
			// Auto-unboxing compare, inclusive like the duration check.
			return (thresholdValue >= fThresholdInMillis);
		}
		return false;
	}
}
