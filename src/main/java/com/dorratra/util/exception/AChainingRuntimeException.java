package com.dorratra.util.exception;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Makes runtime exceptions more pleasant to use by keeping track of underlying,
 * causal exceptions.
 * <p>
 * The cause can be set only once. Its stack trace is always printed manually
 * after the exception's own stack trace.
 */

public abstract class AChainingRuntimeException extends RuntimeException {
	
	static final long serialVersionUID = 1L;

	/**
	 * Cause of the exception; refers to this exception while no cause is set.
	 * Serialized manually in writeObject/readObject.
	 */
        private transient Throwable fCause;

	protected AChainingRuntimeException() {
		super();
		fCause = this; // default to 'no specific cause'
	}

	protected AChainingRuntimeException(String msg) {
		super(msg);
		fCause = this; // default to 'no specific cause'
	}
	
	protected AChainingRuntimeException(Throwable cause) {
		// A null cause throws here, before initCause runs. The message is taken from the cause.
		super(cause.getMessage());
		fCause = this; // default to 'no specific cause'
		initCause( cause );
	}
	
	protected AChainingRuntimeException(String msg, Throwable cause) {
		// For example, msg "load failed" with a cause message "timeout" gives "load failed
		// (timeout)".
		super(msg + " (" + cause.getMessage() + ")" );
		fCause = this; // default to 'no specific cause'
		initCause(cause);
	}

	/** Sets the cause of this <tt>AChainingRuntimeException</tt>.
	*  Note that the setting can only be done once.
	* @param cause the cause (which can be <tt>null</tt>).
	**/
	public Throwable initCause(Throwable cause) {
		// Same rule as above: only one cause may be set, and passing this as its own cause is
		// rejected.
		if(fCause != this) throw new IllegalStateException("Can't overwrite cause");
		if (cause == this) throw new IllegalArgumentException("Self-causation not permitted");
		fCause = cause;
		return this;
	}

	/** Gets the cause of this <tt>AChainingRuntimeException</tt>.
	* @return  the cause or <tt>null</tt> if it's not set. 
	**/
	public Throwable getCause() {
			return (fCause==this) ? null : fCause;
	}

        /**
         * @return <tt>true</tt> if we should call the manual cause tracing in
         *         printStackTrace
	*/
	private boolean shouldManuallyTraceCause() {
		// Always on, so the cause's trace is printed after this one on every JDK.
		return true;
	}

	public void printStackTrace(PrintWriter s) {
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

	   public void printStackTrace() {        
		  this.printStackTrace(System.err);
	  }
	
        /**
         * fCause is transient, so it is written after the default fields, and readObject must read
         * it in the same order. While no cause is set, the stored value is a back-reference to
         * this object, which restores the "not set" marker.
         */
        private void writeObject (ObjectOutputStream out) throws IOException {
                out.defaultWriteObject();
                out.writeObject(fCause);
        }

        /**
        * Restore the cause, replacing it with a placeholder if its class is not available.
        */
        private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException {
                in.defaultReadObject();
                try {
                        fCause = (Throwable) in.readObject();
                } catch (ClassNotFoundException e) {
                        // If the cause's class is missing on the reading side, a placeholder takes
                        // its place so the exception itself still deserializes.
                        fCause = new RuntimeException("Root cause not available in the client.");
                }
        }
}
