package com.dorratra.rave.exceptions;

/**
 * Root class for non-application specific exceptions (general communication problems, socket failures, etc.)
 */
public abstract class ACommException extends ARaveServerException {
  private static final long serialVersionUID = 1L;

  /**
   * Callers in this package must supply their own message, or rely on the empty form for a
   * message-less failure.
   */
  protected ACommException () {
    super();
  }

  protected ACommException (String msg) {
    super(msg);
  }
}
