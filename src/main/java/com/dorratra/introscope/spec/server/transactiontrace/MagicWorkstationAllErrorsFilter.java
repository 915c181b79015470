/*
 * Accepts a transaction trace only when its trace type parameter equals "ErrorSnapshot", and
 * places no condition on parameters before collection. It carries no state, so both serialization
 * paths write and read nothing.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

public final class MagicWorkstationAllErrorsFilter extends ATransactionTraceFilter implements Externalizable {
	private static final long serialVersionUID = -2321422936799182172L;

	@Override
	public boolean ITransactionTraceFilter_passesFilter(final TransactionComponentData root) {
		final String traceType = root.getParameterValue(KTransactionTraceConstants.kTraceTypeParameterKey);
		
		// Calling equals on the literal makes a missing trace type parameter (null) fail the
		// filter instead of throwing.
		return "ErrorSnapshot".equals(traceType);
	}

	@Override
	public boolean shouldCollect(final Map parameters) {
		return true;
	}

	@Override
	public int ITransactionTraceFilter_getFilterType() {
		// -1 lies outside the filter type constants 1 to 9 declared in KTransactionTraceConstants.
		return -1;
	}

	@Override
	public String ITransactionTraceFilter_getLocalizedDescription(final IStringLocalizer localizer) {
		return "All Error Snapshots";
	}

	@Override
	public void ITransactionTraceFilter_write(final DataOutput out) throws IOException {
		writeInternal(out);
	}
	
	@Override
	public final void writeExternal(final ObjectOutput out) throws IOException {
		writeInternal(out);
	}

	@Override
	public final void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		readInternal(in);
	}
	
	/**
	 * Writes zero bytes, matching readInternal, which reads zero, so the two stay in step.
	 */
	public void writeInternal(final DataOutput out) throws IOException {
	}

	private void readInternal(final DataInput in) throws IOException {
	}
	
	@Override
	public String toString() {
		// The description ignores its localizer, so passing null works here.
		return ITransactionTraceFilter_getLocalizedDescription(null);
		
	}

	@Override
	public String ITransactionTraceFilter_getLocalizedStatusMessage(final IStringLocalizer localizer) {
		return " of type Error Snapshot";
	}
	
	@Override
	public boolean isHeadFilter() {
		return false;
	}
}
