package com.dorratra.rave.server.api;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Resolves per-agent service names; the two stream and admin lookups can also report an agent that
 * is not known, while the plain service lookup only reports connection failures.
 */
public interface IAgentServiceLocator extends IMessageService {
  /**
   * Get a service name for communicating with the Rave server on the given agent
   */
  String getAgentServiceName (String agentName) throws ConnectionException;

  /**
   * Get a service name for receiving rave change event streaming message from a specific agent
   */
  String getAgentChangeEventStreamName (String agentName) throws UnknownAgentException, ConnectionException;

  /**
   * Get service name for communicating with Rave admin service for a specific agent
   */
  String getAgentAdminServiceName (String agentName) throws UnknownAgentException, ConnectionException;
}
