package com.dorratra.rave.agent.ds.exception;

/**
 * StopCollectionException signals that data collection should stop.
 * It is a RuntimeException so that it can propagate up the stack
 * without being declared.
 */
public class StopCollectionException extends DataSourceRuntimeException {

	/**
	 * Subclasses DataSourceRuntimeException, so it is unchecked and can leave collect() methods
	 * that declare no exceptions.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a StopCollectionException with the specified message.
	 * 
	 * @param pMsg Description of the exception.
	 */
	public StopCollectionException(String pMsg) {
		super(pMsg);
	}
}
