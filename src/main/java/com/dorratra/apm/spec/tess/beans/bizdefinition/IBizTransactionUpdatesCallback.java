/*
 * Receiver side of business transaction change events; it mirrors the publisher's four transaction
 * calls but returns nothing, so a subscriber gets reset-all, add, update and remove notices as
 * bean arrays.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

public interface IBizTransactionUpdatesCallback extends ICallback {
  // business transaction events
  public void businessTransactionResetAll(BusinessTransaction[] artIncs) throws ConnectionException;
  public void businessTransactionAdd(BusinessTransaction[] artIncs) throws ConnectionException;
  public void businessTransactionUpdate(BusinessTransaction[] artIncs) throws ConnectionException;
  public void businessTransactionRemove(BusinessTransaction[] artIncs) throws ConnectionException;
}
