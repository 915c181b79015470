/*
 * Signals an event sent to a state that does not handle it; the message names both.
 */
package com.dorratra.rave.agent.ds.states;

import com.dorratra.rave.spec.ARaveRuntimeException;

public class InvalidMsgToDSStateException extends ARaveRuntimeException {
	private static final long serialVersionUID = 1L;
	
	public InvalidMsgToDSStateException(final String message) {		
		super(message);
	}
	
}
