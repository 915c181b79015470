/*
 * Gives a BaseDINotification built around an existing IBaseDINotification; both overridden hooks
 * return null, so it yields no clone instance and no result type.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

public class SimpleBaseDINotification extends BaseDINotification {
  public SimpleBaseDINotification(IBaseDINotification callback) {
    super(callback);
  }
  
  public BaseDINotification getCloneInstance(PostOffice po, ICallback notification) {
    return null;
  }

  public Class getResultType() {
    return null;
  }

}
