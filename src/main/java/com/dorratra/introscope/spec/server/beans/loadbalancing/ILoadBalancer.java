package com.dorratra.introscope.spec.server.beans.loadbalancing;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The entry point for load balancing inquiries.
 */
public interface ILoadBalancer extends IMessageService {

  /**
   * Get a fully qualified collector to which an agent should reconnect.
   * 
   * @param host the host name of the agent
   * @param user the user the agent is running as
   * @param jvmArguments the command line to the process
   * @param psId the process id
   * @param appServerName the name of the appserver
   */
  public ReconnectInfo getCollectorToReconnectTo(final String host,
                                       final String user,
                                       final String jvmArguments,
                                       final int psId,
                                       final String appServerName)
    throws NoCollectorAvailableException,
           WaitException,
           ConnectionException;

  /**
   * Get a list of full qualified collectors to which an agent should reconnect.
   * 
   * @param host the host name of the agent
   * @param user the user the agent is running as
   * @param jvmArguments the command line to the process
   * @param appServerName the name of the appserver
   * @param psId the process id
   * @param allowSend true if the given agent can send
   */
  public AdvancedReconnectInfo getCollectorReconnectList(final String host,
                                               final String user,
                                               final String jvmArguments,
                                               final String appServerName,
                                               final int psId,
                                               String agent_encoding,
                                               boolean allowSend)
    throws NoCollectorAvailableException,
           WaitException,
           ConnectionException;

  /**
   * Register a callback used to publish changes in the load balancing arrangement for an agent
   */
  public void registerLoadBalancerNotification(final LoadBalancerNotificationCallback callback,
                                               final String agentName)
    throws ConnectionException,
           EndpointNotFoundException;
  
}
