/*
 * Inverts the tail result of one wrapped filter, while head decisions from shouldCollect and
 * isHeadFilter pass through unchanged. The wrapped filter is the only state. It is written and
 * read through TransactionFilterDeserializer, so the no-argument constructor followed by
 * readInternal, as read does, rebuilds an instance. Equality and hash code depend only on the
 * wrapped filter.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

/**
 * This transaction trace filter negates the value of the wrapped filter.  It will <strong>only</strong> negate tail filters;
 * head filtering is delegated to the wrapped filter unchanged.
 */
public class NotTransactionTraceFilter extends ATransactionTraceFilter {
	private static final long serialVersionUID = 7880702111843869665L;

	public NotTransactionTraceFilter(ITransactionTraceFilter filter) {
		// Stored as given; passesFilter, shouldCollect, isHeadFilter, both message methods, equals
		// and hashCode all call into it, so it must be non-null before any of them runs.
		fFilter = filter;
	}

	/* This is used as a work around for demarshalling */
	public NotTransactionTraceFilter() {
	}

	public int ITransactionTraceFilter_getFilterType() {
		return getFilterType();
	}

	public ITransactionTraceFilter[] getContainedTransactionFilters() {
		return new ITransactionTraceFilter[] {fFilter};
	}

	public static int getFilterType() {
		return KTransactionTraceConstants.kNotFilterType;
	}

	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root) {
		return !fFilter.ITransactionTraceFilter_passesFilter(root);
	}

	public boolean shouldCollect(Map parameters) {
		// Head decisions are not negated: if the wrapped filter would collect on these parameters,
		// so does this one.
		return fFilter.shouldCollect(parameters);
	}

	public boolean isHeadFilter() {
		return fFilter.isHeadFilter();
	}

	public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer) {
		// The wrapped filter's description becomes the only argument of a localized template, so
		// nested Not filters wrap their descriptions one inside another.
		return localizer.IStringLocalizer_getFormattedLocalizedString(
			"Transaction_Trace_Not_Filter_Description_Message",
			new Object[] {fFilter.ITransactionTraceFilter_getLocalizedDescription(localizer)});
	}

	public void ITransactionTraceFilter_write(DataOutput out) throws IOException {
		writeInternal(out);
	}

	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer) {
		return localizer.IStringLocalizer_getFormattedLocalizedString(
			"Transaction_Trace_Not_Status_Bar_Message",
			new Object[] {fFilter.ITransactionTraceFilter_getLocalizedStatusMessage(localizer)});
	}

	/**
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		writeInternal(out);
	}

	public void writeInternal(DataOutput out) throws IOException {
		// The whole encoding is handed to the deserializer, so this class adds no fields of its
		// own to the stream.
		TransactionFilterDeserializer.writeFilter(out, fFilter);
	}


	protected void readInternal(DataInput in) throws IOException, ClassNotFoundException {
		try {
			fFilter = TransactionFilterDeserializer.readFilter(in);
		} catch (TransactionTraceException te) {
			// A nested filter that cannot be decoded surfaces as an IOException carrying the
			// TransactionTraceException's text.
			throw new IOException(te.toString());
		}
	}


	/**
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		readInternal(in);
	}

	public static ITransactionTraceFilter read(DataInput in) throws IOException {
		NotTransactionTraceFilter filter = new NotTransactionTraceFilter();
		try {
			filter.readInternal(in);
		} catch (ClassNotFoundException e) {
			// Converted because read declares only IOException.
			throw new IOException(e.getMessage());
		}

		return filter;
	}

	public boolean equals(Object o) {
		if (o == this) return true;

		if (o != null && o instanceof NotTransactionTraceFilter) {
			NotTransactionTraceFilter f = (NotTransactionTraceFilter) o;

			// Two Not filters are equal when their wrapped filters are equal, whatever their
			// identity.
			return f.fFilter.equals(fFilter);
		}
		else {
			return false;
		}
	}

	public int hashCode() {
		return fFilter.hashCode();
	}

	private ITransactionTraceFilter fFilter;
}
