package com.dorratra.apm.spec.tess.beans.bizeventtrace;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.messageprimitives.service.ServiceException;

/**
 * Forwards start and stop requests to the transaction trace agent; calls may fail with either a
 * connection or a service exception.
 */
public interface ITransactionTraceReverseProxyService
  extends IMessageService
{
  /**
   * Initiate transaction trace with transaction trace agent.
   * @param bizEventId
   */
  void startTxTrace(Long bizEventId) 
    throws ConnectionException, ServiceException;
 
  
  /**
   * Stop transaction trace with transaction trace agent.
   * @param bizEventId
   */
  void stopTxTrace(Long bizEventId)
    throws ConnectionException, ServiceException;
}
