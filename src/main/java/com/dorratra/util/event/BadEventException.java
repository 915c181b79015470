package com.dorratra.util.event;

/**
 * Thrown by listener adapters that are unable to handle a particular event that
 * has been broadcast to them.
 */
public class BadEventException extends Exception {
  /**
   * Constant used to identify the Serializable version of the class.
   */
  private static final long serialVersionUID = 7920126141169092442L;

  /**
   * Any exception that was thrown in association with this one.
   */
  private Throwable fChainedException;

  /**
   * Notice that a weird event has come in.
   */
  public BadEventException() {
    super();
  } // BadEventException

  /**
   * Notice that a weird event has come in.
   * 
   * @param error The weird message that describes the problem that the sender
   *          needs to know about.
   */
  public BadEventException(String error) {
    super(error);
  } // BadEventException

  /**
   * Constructor.
   */
  public BadEventException(String errorMsg, AListenerEvent event) {
    // A null errorMsg prints as "null"; a null event throws a NullPointerException.
    this(new StringBuffer(String.valueOf(errorMsg)).append(" classID: ").append(event.getClassID()).append(" eventID: ").append(event.getEventID()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
  } // BadEventException

  /**
   * Constructor with a weird event.
   */
  public BadEventException(AListenerEvent event) {
    this("unknown event.", event); //$NON-NLS-1$
  } // BadEventException

  /**
   * Notice that a exception has occured, and that it needs to be chained to
   * this one which is having a problem.
   * 
   * @param chainedException The chained exception to be passed to the code
   *          which is listening for this problem.
   */
  public BadEventException(final Throwable chainedException) {
    this();
    // Kept only in this field and not passed to Exception's cause, so getCause() returns null.
    fChainedException = chainedException;
  } // BadEventException

  /**
   * Notice what exception has occured that has caused this weird event to
   * become an exception. The value is null if there is no exception associated
   * with the exception.
   */
  public Throwable getChainedException() {
    return fChainedException;
  } // getChainedException
} // class BadEventException
