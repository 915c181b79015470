/*
 * Wraps an ITemporaryInstrumentationNotification listener as a Callback bound to a PostOffice. The
 * constructor hands Callback the listener's interface Class, which is found by name on first use
 * and cached in a static field for later instances.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class TemporaryInstrumentationNotification extends Callback {
  
  private static final long serialVersionUID = -4194520052797711758L;

  public TemporaryInstrumentationNotification() {
  }

  public TemporaryInstrumentationNotification(PostOffice po, ITemporaryInstrumentationNotification callback) {
    super(po,
          (iTemporaryInstrumentationNotificationClass == null) ? 
            (iTemporaryInstrumentationNotificationClass = loadClass("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.ITemporaryInstrumentationNotification"))
          : iTemporaryInstrumentationNotificationClass,
          callback);
  }

  /**
   * Loads the named class, failing with a NoClassDefFoundError if it is missing.
   */
  private static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Rethrows as an error so callers need not handle a checked exception; initCause keeps the
      // ClassNotFoundException for diagnosis.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  private static Class iTemporaryInstrumentationNotificationClass;
}
