package com.dorratra.rave.agent.ds.exception;

import com.dorratra.rave.spec.ARaveException;

/**
 * Checked base for data source collection problems; subclasses tell the collector whether to
 * restart the scan or the whole collection.
 */
public abstract class ADataSourceCollectionException extends ARaveException {

	/**
	 * Creates an ADataSourceCollectionException.
	 */
	public ADataSourceCollectionException() {
		super();
	}

	/**
	 * Creates an ADataSourceCollectionException with the specified message.
	 * 
	 * @param pMsg Description of the exception.
	 */
	public ADataSourceCollectionException(String pMsg) {
		super(pMsg);
	}
	
}
