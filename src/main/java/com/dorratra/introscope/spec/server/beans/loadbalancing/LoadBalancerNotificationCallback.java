/*
 * Wraps an ILoadBalancerNotificationListener as a Callback bound to a PostOffice, the form
 * ILoadBalancer.registerLoadBalancerNotification takes. The listener interface Class is looked up
 * by name on first construction and cached in a static field.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancing;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * A callback for the ILoadBalancerNotificationListener.
 */
public class LoadBalancerNotificationCallback
    extends Callback {
  public LoadBalancerNotificationCallback() {
    super();
  }

  public LoadBalancerNotificationCallback(PostOffice po,
      ILoadBalancerNotificationListener callback) {
    super(po,
          (iLoadBalancerNotificationListenerClass == null) ? 
              (iLoadBalancerNotificationListenerClass = loadClass("com.dorratra.introscope.spec.server.beans.loadbalancing.ILoadBalancerNotificationListener")) :
                iLoadBalancerNotificationListenerClass,
          callback);
  }

  /**
   * Loads the named class, failing with a NoClassDefFoundError if it is missing.
   */
  private static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Turns the checked lookup failure into an error, keeping the ClassNotFoundException as its
      // cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  private static final long serialVersionUID = 4236193784396880590L;

  private static Class iLoadBalancerNotificationListenerClass;
}
