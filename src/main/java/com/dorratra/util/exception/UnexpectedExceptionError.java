package com.dorratra.util.exception;

/**
 * Thrown where an exception that should never happen does happen.
 */
public class UnexpectedExceptionError extends Error {

	static final long serialVersionUID = 1L;

	public UnexpectedExceptionError(String msg) {
		super(msg);
	}

	/**
	 * Wrapping the cause keeps its stack trace, and the message becomes the cause's toString.
	 */
	public UnexpectedExceptionError(Throwable cause) {
		super(cause);
	}
}
