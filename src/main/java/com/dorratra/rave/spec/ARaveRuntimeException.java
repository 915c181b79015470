/*
 * Unchecked base exception for Rave errors; subclasses must supply a message.
 */
package com.dorratra.rave.spec;

public abstract class ARaveRuntimeException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  protected ARaveRuntimeException (String msg) {
    super(msg);
  }
}
