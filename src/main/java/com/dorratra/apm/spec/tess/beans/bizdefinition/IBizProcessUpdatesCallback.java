/*
 * Receiver side of business process change events, passed to registerForBPUpdates inside a
 * BizProcessUpdatesCallbackWrapper; its four methods match the publisher's process calls but
 * return nothing.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

public interface IBizProcessUpdatesCallback extends ICallback {
  public void businessProcessResetAll(BusinessProcess[] artIncs) throws ConnectionException;
  public void businessProcessAdd(BusinessProcess[] artIncs) throws ConnectionException;
  public void businessProcessUpdate(BusinessProcess[] artIncs) throws ConnectionException;
  public void businessProcessRemove(BusinessProcess[] artIncs) throws ConnectionException;
}
