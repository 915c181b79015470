/*
 * Forwards each finished transaction component tree to the agent's event queue through AgentShim.
 * If no agent is available, the exception goes to AgentShim.handleError and that snapshot is
 * dropped.
 */
package com.dorratra.introscope.agent.blamestackfeature;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

/**
 * A strategy for passing snapshotted TransactionComponentData to an
 * IntroscopeAgent. Exposed as a singleton INSTANCE.
 */
public final class AgentEventReceiver implements IEventReceiver {
  /**
   * Holds no state, so one shared instance serves every stack.
   */
  public static final IEventReceiver INSTANCE = new AgentEventReceiver();

  private AgentEventReceiver() {}

  public void receiveSnapshot(TransactionComponentData event) {
    try {
      AgentShim.getAgent().IAgent_queueEvent(event);
    } catch (AgentNotAvailableException e) {
      AgentShim.handleError("i'm too old for this", e);
    }
  }
}
