/*
 * Traces business transactions as blame points named after the transaction's full name. The
 * transaction object is read from the "BusinessTrxData" entry of the invocation data. When there
 * is none, start trace stores a null component name and returns, and finish trace sees that null
 * and also does nothing. Metrics are created through the business-transaction (Btc) variants, and
 * the factory is shut off while a front boundary exists on the virtual stack.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

/**
 * Blame point tracer for business transactions; does nothing when no business transaction data is present.
 */
public class BusinessTransactionTracer extends BlamePointTracer
{

  public BusinessTransactionTracer( IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject )
  {
    super( agent, parameters, probe, sampleTracedObject );
  }


  @Override
  protected String getComponentName( InvocationData data )
  {
    // Null when the invocation carries no business transaction; callers must handle a null name.
    IBizTrx businessTransaction = ( IBizTrx )data.get( "BusinessTrxData" );
    if ( businessTransaction == null )
    {
      return null;
    }

    return businessTransaction.getBizFullName();

  }


  public void ITracer_startTrace( int index, InvocationData data )
  {
    IBizTrx businessTransaction = ( IBizTrx )data.get( "BusinessTrxData" );
    if ( businessTransaction == null )
    {
      // Stores a null name at this index; ITracer_finishTrace relies on it to skip the matching
      // finish.
      data.setComponentNameAt( null, index );
      return; // Don't do anything
    }
    else
    {
      super.ITracer_startTrace( index, data );
    }
  }

  public void ITracer_finishTrace( int index, InvocationData data )
  {
    // Null here means start trace was skipped, so finish is skipped as well and start and finish
    // stay paired.
    if ( data.getComponentNameAt( index ) == null )
    {
      return; // Don't do anything
    }
    else
    {
      super.ITracer_finishTrace( index, data );
    }
  }

  // #######################################
  // ####   ITracerFactory interface   #####
  // #######################################

  public boolean ITracerFactory_isShutoff()
  {
    // Shut off whenever the virtual stack already has a front boundary.
    return VirtualStack.staticHasFrontBoundary();
  }

  // #######################################
  // #######   ITracer interface   #########
  // #######################################

  protected boolean subscribeToDownstreamErrors()
  {
    return true;
  }

  protected boolean subscribeToDownstreamStalls()
  {
    return true;
  }

  public void doOnStartTrace( int index, IStackElement dataElement, ITransactionElement element )
  {
    super.doOnStartTrace( index, dataElement, element );
  }

  /**
   * Every metric-creation hook is sent to its Btc counterpart, so these metrics use
   * business-transaction types.
   */
  protected AgentMetric[] createTimerMetric( String formattedMetricName )
  {
    return createTimerMetricBtc( formattedMetricName );
  }

  protected AgentMetric[] createPerIntervalMetric( String formattedMetricName )
  {
    return createPerIntervalMetricBtc( formattedMetricName );
  }

  protected AgentMetric[] createConcurrentInvocationMetric( String formattedMetricName )
  {
    return createConcurrentInvocationMetricBtc( formattedMetricName );
  }

  protected AgentMetric[] createErrorsMetric( String formattedMetricName )
  {
    return createErrorsMetricBtc( formattedMetricName );
  }

  protected AgentMetric[] createStallsMetric( String formattedMetricName )
  {
    return createStallsMetricBtc( formattedMetricName );
  }


  protected int getBlameStatus()
  {
    // Fixed blame status for this tracer, used in place of the BlameTransactionElement constants
    // that other tracers return.
    return 1;
  }

  /**
   * Tracer instances and invocation data are not cached, since each call may carry a different
   * business transaction.
   */
  public boolean canCacheTracerInstances()
  {
    return false;
  }

  public boolean canCacheInvocationData()
  {
    // @see canCacheTracerInstances
    return false;
  }

}
