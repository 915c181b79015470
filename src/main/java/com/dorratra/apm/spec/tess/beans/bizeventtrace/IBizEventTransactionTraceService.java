package com.dorratra.apm.spec.tess.beans.bizeventtrace;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Message service for switching transaction tracing on and off per business event and for querying
 * active trace sessions.
 */
public interface IBizEventTransactionTraceService
  extends IMessageService
{
  /**
   * Turn on tracing for a given business event.
   * @param bizEventId
   * @throws ConnectionException 
   */
  void startTransactionTrace(Long bizEventId)  throws ConnectionException;
  
  /* Turn on tracing for the given incident.
   */
  void startTransactionTrace(Object incident)  throws ConnectionException;

  /**
   * Turn off tracing for a given business event.
   * @param bizEventId
   * @throws ConnectionException 
   */
  void stopTransactionTrace(Long bizEventId) throws ConnectionException;
  
  /**
   * @param bizEventId
   * @return trace session info for the business event.
   * @throws ConnectionException 
   */
  BizEventTransactionTraceSessionInfo getTransactionTraceSessionInfo(Long bizEventId)  throws ConnectionException;
  
  /**
   * Retrieves list of business events for which transaction trace is turned on.
   *
   * @return - a list of business events ids that corresponds to
   *           business events with transaction tracing activated.
   * @throws ConnectionException
   */
  Long[] getTransactionTraceBizEventIds()
    throws ConnectionException;
 
}
