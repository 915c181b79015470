/*
 * Unchecked exception for data source failures that carries only a message;
 * StopCollectionException builds on it.
 */
package com.dorratra.rave.agent.ds.exception;

import com.dorratra.rave.spec.ARaveRuntimeException;

public class DataSourceRuntimeException extends ARaveRuntimeException {
	private static final long serialVersionUID = 1L;

	public DataSourceRuntimeException(String pMsg) {
		super(pMsg);
	}
}
