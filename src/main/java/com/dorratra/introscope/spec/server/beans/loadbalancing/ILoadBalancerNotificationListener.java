package com.dorratra.introscope.spec.server.beans.loadbalancing;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

/**
 * Receives notice when the load balancing arrangements change.
 * 
 * @see LoadBalancerNotificationCallback
 */
public interface ILoadBalancerNotificationListener extends ICallback {

  /**
   * Receives the new collector list and flags after a load balancing change.
   */
  public void noticeLoadBalancerUpdated(AdvancedReconnectInfo newReconnectInfo )
   throws ConnectionException;
  
}
