package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.ongoingquery.QuerySyntaxException;

/**
 * Read-only lookups of business processes, transactions and components over the message service.
 */
public interface IBizDefinitionLibrary extends IMessageService{
  public BusinessProcess[] findAllBusinessProcess() throws ConnectionException;
  public BusinessProcess findBusinessProcessById(Long id) throws ConnectionException;

  public BusinessTransaction[] findAllBusinessTransactions() throws ConnectionException;
  public BusinessTransaction findBusinessTransactionById(Long id) throws ConnectionException;
  /**
   * Returns the transactions belonging to the given business process id.
   */
  public BusinessTransaction[] findBusinessTransactionsByBPId(Long businessProcessId) throws ConnectionException;
  /**
   * @param filters fields in BusinessTransaction or TransactionComponent that can be searched on: 
   * Business Transaction only: description, businessProcessName, id, incarnationId, enabled, ts_creation_date, ts_last_modified_date
   * Transaction Component bean only: transactionComponentName, agentName, IDParamType
   */
  public BusinessTransaction[] findBusinessTransactions(SearchFilter[] filters) throws ConnectionException, QuerySyntaxException;
  
  //fetches only those TC's whose BT's exist
  public TransactionComponent[] findComprehensiveTransactionComponents() throws ConnectionException; 
  public TransactionComponent[] findAllTransactionComponents() throws ConnectionException; //fetches also those TC's which do not have associated BTs
  public TransactionComponent[] findComprehensiveTransactionComponentsByBTId(Long businessTransactionArtifactId) throws ConnectionException;
  
  public TransactionComponent findTransactionComponentById(Long id) throws ConnectionException;  
  public TransactionComponent[] findTransactionComponentsByBTId(Long businessTransactionArtifactId) throws ConnectionException;

  /**
   * @param filters fields in TransactionComponent that can be searched on:
   * description, agentName, prevAgentName, businessProcessName, businessTransactionName, transactionComponentName, IDParamType
   */
  public TransactionComponent[] findTransactionComponents(SearchFilter[] filters) throws ConnectionException, QuerySyntaxException;
  
  //search TC's that belong to BT's
  public TransactionComponent[] findComprehensiveTransactionComponents(SearchFilter[] filters) throws ConnectionException, QuerySyntaxException;
     
}
