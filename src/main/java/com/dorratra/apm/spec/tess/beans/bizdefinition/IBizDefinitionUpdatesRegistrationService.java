/*
 * Subscription side of business definition updates. A caller registers a callback wrapper together
 * with search filters for processes, transactions or components and receives a registration id
 * string. That id is the handle for the later calls that replace a registration's filters or end
 * it, so the caller must keep it until deregistration.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

public interface IBizDefinitionUpdatesRegistrationService extends IMessageService{
  public String registerForBPUpdates(BizProcessUpdatesCallbackWrapper bizProcessUpdatesCallback, SearchFilter[] searchConditions) throws ConnectionException;
  public String registerForBTUpdates(BizTransactionUpdatesCallbackWrapper bizTransactionUpdatesCallback, SearchFilter[] searchConditions) throws ConnectionException;
  public String registerForTCUpdates(TransactionComponentUpdatesCallbackWrapper transactionComponentUpdatesCallback, SearchFilter[] searchConditions) throws ConnectionException;
  /**
   * Takes the same TC wrapper type as registerForTCUpdates; the library's comprehensive lookups
   * cover only components whose business transactions exist.
   */
  public String registerForComprehensiveTCUpdates(TransactionComponentUpdatesCallbackWrapper transactionComponentUpdatesCallback, SearchFilter[] searchConditions) throws ConnectionException;

  public void updateBPSearchFilters(String registrationId, SearchFilter[] searchConditions) throws ConnectionException;
  public void updateBTSearchFilters(String registrationId, SearchFilter[] searchConditions) throws ConnectionException;
  public void updateTCSearchFilters(String registrationId, SearchFilter[] searchConditions) throws ConnectionException;

  public void deRegisterFromBPUpdates(String registrationId) throws ConnectionException;
  public void deRegisterFromBTUpdates(String registrationId) throws ConnectionException;
  public void deRegisterFromTCUpdates(String registrationId) throws ConnectionException;
  
}
