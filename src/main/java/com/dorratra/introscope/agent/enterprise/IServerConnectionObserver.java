package com.dorratra.introscope.agent.enterprise;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

/**
 * Status update interface for server connections. 
 */
public interface IServerConnectionObserver {

  /**
   * Message indicating that the network is online and 
   * data is being transmitted to and from the agent.
   */
  void serverConnected();
  
  /**
   * Message indicating that that the network is down, or offline
   * and data is not being transmitted to the agent.
   */
  void serverDisconnected();
  
  /**
   * A message sent when a connection cycle to the server fails.
   * 
   * @param consecutiveFailures the number of consecutive failed cycles
   */
  void serverConnectionCycleFailed(int consecutiveFailures);
  
  /**
   * Indicates that the agent is reporting some set of the agent metrics.
   * In the case where false is chosen, reporting of all metrics should be disabled.
   * In the case where true is chosen, reporting should either be enabled or an
   * additional agentControlStartReportingMetric command should be issued to
   * correctly enable reporting for the appropriate metrics.
   * 
   * @param enableReporting the state that reporting should be set to
   */
  void agentControlSetReportingState(boolean enableReporting);
  
  /**
   * Sends a command to the agent to stop reporting a given agent metric.
   * 
   * @param agentMetric The metric to turn off.
   */
  void agentControlStopReportingMetric(AgentMetric agentMetric);
  
  /**
   * Indicates that the agent should report the given agent metric. It is possible
   * that an agentControlSetReportingState(false) was issued before this command, in which
   * case this command enables reporting for the given metric.
   * 
   * @param agentMetric The metric to turn on.
   */
  void agentControlStartReportingMetric(AgentMetric agentMetric);

  /**
   * A transaction trace filter is to be added.
   * 
   * @param filter the filter to be added
   */
  void agentControlAddTTFilter(ITransactionTraceFilter filter);

  /**
   * A transaction trace filter is to be removed.
   * 
   * @param filter the filter to be removed.
   */
  void agentControlRemoveTTFilter(ITransactionTraceFilter filter);
}
