/*
 * Holds one blame stack's default backend: the component of the frame about to be pushed, plus a
 * backend metric name, host and port set by instrumentation. onBeforePush records the entry's
 * component and clears the touched flag. setDefaultBackend stores the values, raises the flag and
 * hands the component and name to the stack's setDefaultBackendComponent. Failures in that
 * hand-off are reported through the agent's module feedback, and a failure while reporting is
 * dropped.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.wilyassert.Assertion;

public class DefaultBackendFeature implements IBlameStackFeature, IDefaultBackendFeature {

  private final BlameStackFeatureBlameStack fStack;
  private String defaultBackend;
  /**
   * Cleared on every push and set by setDefaultBackend, so it tells whether the newest frame has
   * named a backend.
   */
  private boolean backendWasTouchedInMostRecentBlameFrame;
  private String fHostName;
  private int fPort;
  /**
   * Taken from the last pushed entry; onAfterPop leaves it unchanged, so after a pop it still
   * holds the popped frame's component.
   */
  private String component;

  public DefaultBackendFeature(BlameStackFeatureBlameStack stack) {
    fStack = stack;
  }

  public void onBeforePush(BlameStackFeatureStackEntry entry) {
    backendWasTouchedInMostRecentBlameFrame = false;
    component = entry.getComponent();
  }

  public void onAfterPop(BlameStackFeatureStackEntry poppedEntry, BlameStackFeatureStackEntry newTopEntry) {
  }

  public void tearDown() {
    defaultBackend = null;
    backendWasTouchedInMostRecentBlameFrame = false;
  }

  public void setDefaultBackend(String defaultBackendMetricName, String hostName, int port) {
    Assertion.wilyAssert(false);

    // A null host becomes "localhost", so getHost returns null only before any setDefaultBackend
    // call.
    fHostName = (hostName == null) ? "localhost" : hostName;
    fPort = port;
    defaultBackend = defaultBackendMetricName;
    backendWasTouchedInMostRecentBlameFrame = true;
    if (backendWasTouchedInMostRecentBlameFrame()) {
      try {
        fStack.setDefaultBackendComponent(component, defaultBackend);
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t) {
        try {
          AgentShim.getAgent().IAgent_getModuleFeedback().error("Error in default backend feature", t);
        } catch (ThreadDeath td) {
          throw td;
        } catch (Throwable t2) {
          //ignore exceptions while trying to report exception
        }
      }
    }
  }

  public boolean backendWasTouchedInMostRecentBlameFrame() {
    return backendWasTouchedInMostRecentBlameFrame;
  }

  public String getDefaultBackend() {
    Assertion.wilyAssert(false);
    Assertion.wilyAssert(false);
    return defaultBackend;
  }

  public String getHost() {
    Assertion.wilyAssert(false);
    return fHostName;
  }

  public int getPort() {
    Assertion.wilyAssert(false);
    return fPort;
  }

  public void setFrontBoundary(String component) {
  }

  public void setEndBoundary(String component) {
  }

  public void reset() {
  }
}
