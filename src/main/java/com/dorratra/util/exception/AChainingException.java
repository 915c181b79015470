package com.dorratra.util.exception;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Makes checked exceptions more pleasant to use by keeping track of underlying,
 * causal exceptions.
 * <p>
 * The cause can be set only once. On JDK 1.3 the stack trace of the cause is
 * printed manually after the exception's own stack trace.
 */

public abstract class AChainingException extends Exception {

	/**
	 * Fixed so that instances serialized earlier still deserialize.
	 */
	static final long serialVersionUID = -2038531305042845410L;
	
	// JDK 1.3 does not display causes, so dump the cause's stack trace manually
	private static final boolean kManuallyTraceCause =
		System.getProperty("java.version") == null ||
		System.getProperty("java.version").startsWith("1.3") ;
	
	/** cause of the underlying exception */
	private Throwable fCause;

	/** Constructs an AChainingException without message. */
	protected AChainingException() {
		super();
		// fCause == this marks "not yet set", which is distinct from an explicit null cause.
		// getCause maps the marker to null.
		fCause = this; // default to 'no specific cause'
	}
	
	/**
	 * Constructs an AChainingException with message.
	 * @param msg the message for the exception.
	 */
	protected AChainingException(String msg) {
		super(msg);
		fCause = this; // default to 'no specific cause'
	}
	
	/**
	 * Constructs an AChainingException wrapping an underlying cause.
	 * 
	 * @param cause Exception which triggered the exception.
	 */
	protected AChainingException(Throwable cause) {
		super();
		fCause = this; // default to 'no specific cause'
		initCause( cause );
	}
	
	/**
	 * Constructs an AChainingException with message wrapping an underlying cause.
	 * @param msg the message for the exception.
	 * @param cause Exception which triggered the exception.
	 */
	protected AChainingException(String msg, Throwable cause) {
		super(msg);
		fCause = this; // default to 'no specific cause'
		initCause(cause);
	}

	/**
	 * Initializes the cause of this <tt>AChainingException</tt>.
	 * <p>
	 * Note that the setting can only be done once.
	 * @param cause the cause (which can be <tt>null</tt>).
	 * @return a reference to this <code>Throwable</code> instance.
	 * @throws IllegalStateException if an old cause has already been set
	 * @throws IllegalArgumentException if cause == this
	 */
	public Throwable initCause(Throwable cause) {
		// A cause may be set only once, even a null one. The cause-taking constructors use up that
		// single call.
		if(fCause != this) throw new IllegalStateException("Can't overwrite cause");
		if (cause == this) throw new IllegalArgumentException("Self-causation not permitted");
		fCause = cause;
    return this; 
	}

	/**
	 * Returns the cause of this <tt>AChainingException</tt>.
	 * @return the cause or <tt>null</tt> if it's not set. 
	 */
	public Throwable getCause() {
			return (fCause==this) ? null : fCause;
	}

	/**
	 * @return <tt>true</tt> if we should call the manual cause tracing in
	 *         printStackTrace
	 */
	private boolean shouldManuallyTraceCause() {
		return kManuallyTraceCause;
	}

	/**
	 * Prints this <code>AChainingException</code> and its backtrace to the 
	 * specified print writer.
	 * When manual cause tracing is on, this also prints the stack trace of the cause.
	 *
	 * @param s <code>PrintWriter</code> to use for output
	 */
	public void printStackTrace(PrintWriter s) {
		// Locking the writer keeps this trace and the cause's trace together when other threads
		// share the writer.
		synchronized (s) {
			super.printStackTrace(s);

			if (shouldManuallyTraceCause()) {
				Throwable t = getCause();
				if (t != null) {
					s.println("caused by:");
					t.printStackTrace(s);
				}// if cause found
			}// want to display
		}// synch
	}

	/**
	 * Prints this <code>AChainingException</code> and its backtrace to the 
	 * specified output stream.
	 * When manual cause tracing is on, this also prints the stack trace of the cause.
	 *
	 * @param s <code>PrintStream</code> to use for output
	 */
	public void printStackTrace(PrintStream s) {
		synchronized (s) {
			super.printStackTrace(s);

			if (shouldManuallyTraceCause()) {
				Throwable t = getCause();
				if (t != null) {
					s.println("[manual cause trace] caused by:");
					t.printStackTrace(s);
				}// if cause found
			}// want to display
		}// synch
	}

	/**
	 * Prints this <code>AChainingException</code> and its backtrace to the standard error.
	 */
	public void printStackTrace() {
		// Routed through the PrintStream overload so that manual cause tracing applies here too.
		this.printStackTrace(System.err);
	}
}
