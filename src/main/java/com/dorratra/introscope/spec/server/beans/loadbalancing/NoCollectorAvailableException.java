/*
 * Signals that no collector could be offered for reconnection; both ILoadBalancer reconnect
 * methods declare it. Carries only an optional message.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancing;

import com.dorratra.isengard.IsengardException;

/**
 * Thrown when no collector is available for reconnection.
 */
public class NoCollectorAvailableException
    extends IsengardException {
  public NoCollectorAvailableException() {
    super();
  }

  public NoCollectorAvailableException(String message) {
    super(message);
  }
  
  private static final long serialVersionUID = -8875079896733205339L;
}
