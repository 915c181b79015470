/*
 * Do-nothing IErrorSnapshotFeature singleton returned when the current thread has no feature:
 * flagging always returns false and setThrottle is ignored.
 */
package com.dorratra.introscope.agent.errors;

public class NullErrorSnapshotFeature implements IErrorSnapshotFeature {
  public final static NullErrorSnapshotFeature INSTANCE = 
    new NullErrorSnapshotFeature ();
    
  private NullErrorSnapshotFeature () {}
  public boolean flagErrorInManagedApplication (String errorMessage) {
    return false;
  }
  public void setThrottle (Throttle throttle) {
  }
}
