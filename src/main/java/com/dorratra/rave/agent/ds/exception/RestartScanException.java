package com.dorratra.rave.agent.ds.exception;

/**
 * Thrown to ask that the current scan be restarted; the reason is kept as the exception message.
 */
public class RestartScanException extends ADataSourceCollectionException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param pReason The reason for restarting the scan.  
	 */
	public RestartScanException(String pReason) {
		super(pReason);
	}
	
	/**
	 * Gets the reason for restarting the scan.
	 * 
	 * @return The reason for restarting the scan.
	 */
	public String getReason() {
		// The reason is stored only as the message, so this returns whatever was passed to the
		// constructor, including null.
		return this.getMessage();
	}
}
