package com.dorratra.introscope.api.instrument.Exception;

/**
 * Base class for all Agent Attach Exceptions 
 */
public class AgentAttachException extends java.lang.Exception {
	/* No arg constructor */
	public AgentAttachException() {
		super();
	}
	/* Base constructor for exceptions with only a message passed */
	public AgentAttachException(String pMessage) {		
		super(pMessage);
	}

	/* Base constructor */
	public AgentAttachException(String pMessage, Exception pOriginalException) {
		// Keeps the attach API exception as the cause, so callers can still see which underlying
		// failure occurred.
		super(pMessage,pOriginalException);		
	}
}
