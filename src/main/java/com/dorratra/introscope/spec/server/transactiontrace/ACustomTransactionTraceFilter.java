/*
 * Base for custom filters whose whole configuration is a map of parameters. The map is the only
 * state written and read through Java externalization, and the DataOutput write path is refused.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** abstract class for custom filters, configured by a map of parameters */
public abstract class ACustomTransactionTraceFilter extends ATransactionTraceFilter implements ICustomTransactionTraceFilter, IFailFastTransactionTraceFilter {
	/**
	 * Starts as the immutable empty map, so a filter built with the no-argument constructor has no
	 * parameters until readExternal replaces the map.
	 */
	private Map fParameters = Collections.EMPTY_MAP;
	
	public ACustomTransactionTraceFilter(Map parameters) {
		this();
		// Copies the caller's map, so later changes to it don't reach this filter.
		fParameters = new HashMap(parameters);
	}
	
	public ACustomTransactionTraceFilter() {
	}
	
	/**
	 * Unsupported.  This filter must only be serialized via the
	 * writeExternal()/readExternal() methods.
	 * @throws UnsupportedOperationException
	 */
	final public void ITransactionTraceFilter_write(DataOutput out) throws IOException {
		// Always throws, so these filters can only be serialized through writeExternal.
		throw new UnsupportedOperationException("This filter cannot be serialized to a DataOutput stream");
	}
	
	public Map getParameters() {
		return fParameters;
	}

	final public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fParameters = (Map) in.readObject();
	}

	final public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fParameters);
	}
}
