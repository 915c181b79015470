/*
 * A transaction tree node that marks a blame point. It stores a frontend, backend or neutral
 * status, a component name, and links to the previous blame point and to the blame point that
 * started the trace. Metric calls are forwarded to an IMetricHolder that is either built here or
 * passed in. The previous links let hasBackendInStack search the chain for a backend, and ending a
 * transaction leaves the start-trace blame point for its parent.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.Iterator;
import java.util.Map;

/**
 * This element represents a blame point. It is used to store the blame measurings for the Blame technology.
 *
 */

public class BlameTransactionElement extends AMixedTransactionElement implements IBlameTransactionElement, IMetricHolder
{
  
  
  /**
   * Status codes; any value other than kFrontend or kBackend is treated as neutral by the status
   * checks and by toString.
   */
  public static final int kFrontend = 1;
  public static final int kBackend = 2;
  public static final int kNone = 0;

  
  private final int fBlameStatus;
  private final int fPosition;
  private final IBlameTransactionElement fStartTrace;
  private final IBlameTransactionElement fPrevious;
  private final IMetricHolder metricHolder;
  protected final String fComponentName;
  
  /**
   * Creates a blame point with no previous or start-trace link, so it acts as its own start-trace
   * point.
   */
  public BlameTransactionElement(String componentName, boolean isStartTrace,  int blameStatus, ITransactionElement parent)
  {
    super(parent, isStartTrace);
    fBlameStatus = blameStatus;
    fStartTrace = null;
    fPrevious = null;
    metricHolder  = new ABlameMetricHolder();
    fComponentName = componentName;
    
    // Index of the last colon: -1 when there is none, and 0 for a null name; getResourceName uses
    // it to cut the name.
    fPosition = componentName == null ? 0 : componentName.lastIndexOf(":");
    
  }
  
  public BlameTransactionElement(String componentName, boolean isStartTrace, int blameStatus, ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement startTrace, Map agentMetrics)
  {
    super(parent, isStartTrace);
    fBlameStatus = blameStatus;
    fPrevious = previous;
    fStartTrace = startTrace;
    metricHolder = new ABlameMetricHolder(agentMetrics);
    fComponentName = componentName;
    
    fPosition = componentName == null ? 0 : componentName.lastIndexOf(":");
  }
  
  /**
   * Uses the given holder instead of building one.
   */
  public BlameTransactionElement(String componentName, boolean isStartTrace, int blameStatus, ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement startTrace, IMetricHolder holder)
  {
    super(parent, isStartTrace);
    fBlameStatus = blameStatus;
    fPrevious = previous;
    fStartTrace = startTrace;
    metricHolder = holder;
    fComponentName = componentName;
    fPosition = componentName == null ? 0 : componentName.lastIndexOf(":");
  }

  public IBlameTransactionElement getStartTraceBlamePoint()
  {
    // Without a recorded start-trace point, this element is the start.
    if(fStartTrace != null)
    {
      return fStartTrace;
    }
    return this;
  }
  public IBlameTransactionElement getPreviousBlamePoint()
  {
    return fPrevious;
  }
  
  public boolean isBackend(){
    // Goes through getBlameStatus, so a subclass override of the status also applies here.
    return getBlameStatus() == kBackend;
  }
  
  public boolean isFrontend(){
    return getBlameStatus() == kFrontend;
  }
  
  protected int getBlameStatus()
  {
    return fBlameStatus;
  }
  
  @Override
  public String toString()
  {
    return  getParent()+"-->(BTE);"+ (isBackend()? "[B]": 
      isFrontend()? "[F]": "[N]");
  }
  
 

  
  
  public void addMetric(AgentMetric[] addedMetric, IRepository structure)
  {
    getMetricHolder().addMetric(addedMetric, structure);
  }
  public void addMetric(AgentMetric addedMetric, IRepository structure)
  {
    getMetricHolder().addMetric(addedMetric, structure);
  }
  
  public Iterator getMetrics()
  {
    return getMetricHolder().getMetrics();
  }
  
  
  @Override
  public ITransactionElement getNextOnEndTransaction()
  {
    // Ending a transaction jumps to the parent of the start-trace blame point; a blame point made
    // by the first constructor returns its own parent.
    return getStartTraceBlamePoint().getParent();
  }

  public boolean hasBackendInStack()
  {
    if(isBackend()){
      return true;
    } else
    {
      // Recurses through the previous links until a backend is found or the chain ends in null, so
      // the chain length bounds the recursion depth.
      return fPrevious == null? false: fPrevious.hasBackendInStack();
    }
  }

  public IMetricHolder getMetricHolder()
  {
    return metricHolder ;
  }
  
  public String getComponentName()
  {
    return fComponentName;
  }

  public String getResourceName()
  {
    // Keeps the text before the last colon: "db:select" gives "db" and "a:b:c" gives "a:b". A name
    // with no colon (-1), or whose only colon comes first (0), is returned whole, and null stays
    // null.
    return fComponentName == null || fPosition <= 0? fComponentName: fComponentName.substring(0, fPosition);
  }
}
