/*
 * Checked communication-level exception for internal server failures, with an optional cause
 * message.
 */
package com.dorratra.rave.exceptions;

public class ServerInternalError extends ACommException {
  private static final long serialVersionUID = 1L;

  public ServerInternalError () {
    super();
  }

  public ServerInternalError (String causeMsg) {
    super(causeMsg);
  }
}
