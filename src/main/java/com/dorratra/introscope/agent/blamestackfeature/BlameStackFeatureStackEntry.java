/*
 * Describes one reusable blame stack slot: a component name, its start time, and two sources of
 * parameters. init fills in the name and time, decorate adds parameters, and reset clears
 * everything for reuse. createComponentEventData turns the entry into a TransactionComponentData
 * that wraps the given child elements.
 */
package com.dorratra.introscope.agent.blamestackfeature;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blame.CompoundComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.ParameterGatheringCallback;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.clock.MasterClock;

import java.util.HashMap;

/**
 * An entry on a blame stack: a component with its start time and parameters.
 */
public class BlameStackFeatureStackEntry {

  private String component;
  /**
   * Holds a callback chain built by decorate(IComponentParameterCallback).
   */
  private IComponentParameterCallback callback;
  // plain name/value parameters are kept apart from the callback chain
  private ParameterGatheringCallback paramCallback;
  /**
   * Set to -1 by reset to mark an unused slot.
   */
  private long startTime;

  public BlameStackFeatureStackEntry() {
    super();
    reset();
  }
  

  /**
   * Sets only the name and start time; any parameters stay until reset clears them.
   */
  public void init(String component) {
    this.component = component;
    this.startTime = MasterClock.currentTimeMillis();
  }

  public void reset() {
    this.component = null;
    this.callback = null;
    this.paramCallback = null;
    this.startTime = -1;
  }

  public TransactionComponentData createComponentEventData(
      long nowRoughly,
      HashMap /* <String,String> */extraParams,
      TransactionComponentData[] kids) {
    // For example, a start time of 1000 and nowRoughly of 1250 give a duration of 250.
    long duration = nowRoughly - getStartTime();
    if ((callback == null) && (extraParams == null) && (paramCallback == null)) {
      return new TransactionComponentData(getComponent(), getStartTime(),
          duration, kids);
    }

    // create a new Map if necessary and call on it.
    HashMap params = extraParams == null ? new HashMap(5) : extraParams;
    // The callback chain writes first and the plain parameters after it, so a plain parameter
    // replaces a callback value with the same key. A non-null extraParams map is written into
    // directly.
    if (callback != null) {
      callback.IComponentParameterCallback_addParameters(params);
    }
    if (paramCallback != null) {
      paramCallback.IComponentParameterCallback_addParameters(params);
    }

    return new TransactionComponentData(getComponent(), getStartTime(),
        duration, params, kids);
  }

  public String getComponent() {
    return component;
  }

  public long getStartTime() {
    return startTime;
  }

  /**
   * The gatherer is created on first use, and a repeated name replaces its earlier value.
   */
  public void decorate(String paramName, String paramValue) {
    if (paramCallback == null) {
      paramCallback = new ParameterGatheringCallback();
    }
    paramCallback.addParameter(paramName, paramValue);
  }

  /**
   * A second callback is combined with the existing one through
   * CompoundComponentParameterCallback, so callbacks added earlier stay in the chain.
   */
  public void decorate(IComponentParameterCallback newCallback) {
    if (callback == null) {
      callback = newCallback;
    } else {
      callback = new CompoundComponentParameterCallback(callback, newCallback);
    }
  }

  public void dump() {
    try {
      AgentShim.getAgent().IAgent_getModuleFeedback().info(
          "\tstack frame: " + component);
    } catch (AgentNotAvailableException e) {
      AgentShim.handleError("The unthinkable has happened", e);
    }
  }

  public String toString() {
    String result = component + "@" + startTime;
    return result;
  }

}
