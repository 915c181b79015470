package com.dorratra.rave.agent.ds.exception;

/**
 * Thrown to ask that the whole collection be restarted; the reason becomes the message.
 */
public class RestartCollectionException extends ADataSourceCollectionException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param pReason The reason for restarting the collection.  
	 */
	public RestartCollectionException(String pReason) {
		super(pReason);
	}
}
