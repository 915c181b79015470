/*
 * Receiver side of transaction component change events; TransactionComponentUpdatesCallbackWrapper
 * takes an implementation of it with a PostOffice, and that wrapper is what registerForTCUpdates
 * and registerForComprehensiveTCUpdates accept.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.ICallback;

public interface ITransactionComponentUpdatesCallback extends ICallback {
  // transaction component events
  public void transactionComponentResetAll(TransactionComponent[] artIncs) throws ConnectionException;
  public void transactionComponentAdd(TransactionComponent[] artIncs) throws ConnectionException;
  public void transactionComponentUpdate(TransactionComponent[] artIncs) throws ConnectionException;
  public void transactionComponentRemove(TransactionComponent[] artIncs) throws ConnectionException;
}
