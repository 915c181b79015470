package com.dorratra.introscope.spec.server.beans.loadbalancing;

import com.dorratra.isengard.IsengardException;

/**
 * Tells the caller to wait for the given time before trying again.
 */
public class WaitException
    extends IsengardException {
  public WaitException() {
    super();
    // With no argument the wait time defaults to 20000, in the same unit as the explicit
    // constructor.
    fWaitTime = 20000;
  }
  
  public WaitException(long waitTime) {
    fWaitTime = waitTime;
  }

  public long getWaitTime() {
    return fWaitTime;
  }

  private final long fWaitTime;
  private static final long serialVersionUID = 1L;
}
