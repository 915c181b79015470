/*
 * Publishing side of business definition change events. Each of the three bean kinds, process,
 * transaction and component, has reset-all, add, update and remove calls that take an array of
 * beans; these mirror the methods of the matching I*UpdatesCallback interfaces, except that here
 * each returns an int. The interface extends IMessageService, so it is reached through the message
 * services layer, and every call can fail with ConnectionException.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

public interface IBizDefinitionUpdatesPublisherService extends IMessageService {
  // business process events
  public int businessProcessResetAll(BusinessProcess[] artIncs) throws ConnectionException;
  public int businessProcessAdd(BusinessProcess[] artIncs) throws ConnectionException;
  public int businessProcessUpdate(BusinessProcess[] artIncs) throws ConnectionException;
  public int businessProcessRemove(BusinessProcess[] artIncs) throws ConnectionException;

  // business transaction events
  public int businessTransactionResetAll(BusinessTransaction[] artIncs) throws ConnectionException;
  public int businessTransactionAdd(BusinessTransaction[] artIncs) throws ConnectionException;
  public int businessTransactionUpdate(BusinessTransaction[] artIncs) throws ConnectionException;
  public int businessTransactionRemove(BusinessTransaction[] artIncs) throws ConnectionException;

  // transaction component events
  public int transactionComponentResetAll(TransactionComponent[] artIncs) throws ConnectionException;
  public int transactionComponentAdd(TransactionComponent[] artIncs) throws ConnectionException;
  public int transactionComponentUpdate(TransactionComponent[] artIncs) throws ConnectionException;
  public int transactionComponentRemove(TransactionComponent[] artIncs) throws ConnectionException;
}
