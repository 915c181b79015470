package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Notification callback for method call results of dynamic instrumentation.
 */
public class MethodCallsNotification extends BaseDINotification {
  
  private static final long serialVersionUID = -4194520052797711758L;

  public MethodCallsNotification() {
    super();
  }
  
  /**
   * Creates an instance for the given notification.
   * @param po the post office
   * @param notification the notification to wrap
   */
  public MethodCallsNotification(PostOffice     po,
                                 AMethodCallsNotification notification) {
    // The interface class is loaded on first use and cached in a static field; the lazy check is
    // not synchronized, so two threads may both load it, which is harmless because both get the
    // same Class.
    super(po,
	        (iMethodCallsNotificationClass == null) ? 
	            (iMethodCallsNotificationClass = loadClass(
	                 "com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IMethodCallsNotification"
	                                                     )) :
	                 iMethodCallsNotificationClass,
	        notification);
  }
  
  /**
   * Used internally to create a clone from an existing callback.
   * @param po the post office
   * @param notification the callback to wrap
   */
  private MethodCallsNotification(PostOffice po, ICallback notification) {
    // Used only by getCloneInstance to wrap an already existing callback under the same interface
    // class.
    super(po, (iMethodCallsNotificationClass == null) ? 
        (iMethodCallsNotificationClass = loadClass(
             "com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IMethodCallsNotification")) :
             iMethodCallsNotificationClass,
             notification);
  }
  
  /**
   * Reached only through getInstance, which wraps an existing notification of any DI notification
   * kind.
   */
  private MethodCallsNotification(PostOffice     po,
      ABaseDINotification notification) {
    super(po,
        (iMethodCallsNotificationClass == null) ?
            (iMethodCallsNotificationClass = loadClass(
                 "com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IMethodCallsNotification")) :
                     iMethodCallsNotificationClass,
        notification);
}
  
  /**
   * Creates a new instance of this class from the specified instance.
   * @param po The post office for this JVM.
   * @param notification the notification to wrap.
   * @return a new instance of this class.
   */
  public static MethodCallsNotification getInstance(PostOffice po, ABaseDINotification notification) {
    return new MethodCallsNotification(po, notification);
  }
  
  /**
   * The result class is loaded lazily and cached like the interface class; a missing class
   * surfaces as NoClassDefFoundError, not ClassNotFoundException.
   */
  public Class getResultType() {
    return (methodCallsResultClass == null) ?
        (methodCallsResultClass = loadClass(
             "com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.MethodCallsResult"))
    :           methodCallsResultClass;
  }

  /**
   * Each subclass must return an instance of its own type so that clones keep the method calls
   * interface and result type.
   */
  public BaseDINotification getCloneInstance(PostOffice po, ICallback notification) {
    return new MethodCallsNotification(po, notification);
  }

  /**
   * Loads the named class, failing with a NoClassDefFoundError if it is missing.
   */
  private static Class loadClass(String className) {
    try {
      // Class.forName uses the loader of this class, so the named class must be visible to it.
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // The cause is kept through initCause because this NoClassDefFoundError constructor takes no
      // cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
  
  private static Class methodCallsResultClass;
  private static Class iMethodCallsNotificationClass;
}
