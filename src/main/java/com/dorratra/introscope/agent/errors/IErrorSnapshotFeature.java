/*
 * Contract for flagging an error message and swapping the throttle in use.
 */
package com.dorratra.introscope.agent.errors;

public interface IErrorSnapshotFeature {
  boolean flagErrorInManagedApplication (String errorMessage);
  void setThrottle (Throttle throttle);
}
