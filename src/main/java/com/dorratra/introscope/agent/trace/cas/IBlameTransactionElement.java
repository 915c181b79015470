/*
 * Adds blame queries to a transaction element: frontend or backend status, links to the
 * start-trace and previous blame points, a backend search down the chain, and names.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface IBlameTransactionElement extends ITransactionElement
{
  boolean isFrontend();
  boolean isBackend();
  
  IBlameTransactionElement getStartTraceBlamePoint();
  IBlameTransactionElement getPreviousBlamePoint();
  
  boolean hasBackendInStack();
  String getComponentName();
  String getResourceName();
  
}
