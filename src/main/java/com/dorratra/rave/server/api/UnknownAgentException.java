/*
 * Checked exception for an agent name that is not known; the message is that name.
 */
package com.dorratra.rave.server.api;

public class UnknownAgentException extends Exception {
  private static final long serialVersionUID = 1L;

  public UnknownAgentException (String agentName) {
    super(agentName);
  }
}
