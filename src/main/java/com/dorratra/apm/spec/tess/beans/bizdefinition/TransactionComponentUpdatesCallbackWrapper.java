/*
 * Adapts an ITransactionComponentUpdatesCallback into a Callback bound to a PostOffice, the form
 * that TC update registrations accept.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class TransactionComponentUpdatesCallbackWrapper extends Callback {
  public TransactionComponentUpdatesCallbackWrapper() {
  }
  public TransactionComponentUpdatesCallbackWrapper(PostOffice po, ITransactionComponentUpdatesCallback tcCallback) {
    super(po, ITransactionComponentUpdatesCallback.class, tcCallback);
  }
}
