/*
 * Runs as a normal blame point tracer unless both the "callingClass" and "callingMethod"
 * parameters are set. In that case start and finish trace go ahead only while
 * ConditionalAnchorTracer reports an anchor for that class and method. Finish repeats the same
 * check, so start and finish are skipped together as long as the anchor's existence does not
 * change between them.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ConditionalAnchorTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * A nice alternative of BlamePointTracer that check if the anchors needed by this BlamePointTracer to fire 
 * are all effectively defined. Doesn't fire otherwise. 
 */
public class ConditionalBlamePointTracer extends BlamePointTracer
{
  
  /**
   * Set once in the constructor and never changed afterwards.
   */
  private boolean fIsConditional = false;
  

  public ConditionalBlamePointTracer( IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject )
  {
    super( agent, parameters, probe, sampleTracedObject );
    
    String callingClassParameter = getParameter( "callingClass" );
    String callingMethodParameter = getParameter( "callingMethod" );
    
    // Both parameters must be present; with only one of them the tracer always fires.
    if ( callingClassParameter != null && callingMethodParameter != null )
    {
      fIsConditional = true;
    }
    
  }

  public void ITracer_startTrace( int index, InvocationData data )
  {
    if ( !fIsConditional )
    {
      super.ITracer_startTrace( index, data );
    }
    else    
    {
      // The parameters and the anchor are looked up again on every call, so an anchor defined
      // after construction takes effect at once.
      String callingClassParameter = getParameter( "callingClass" );
      String callingMethodParameter = getParameter( "callingMethod" );      
      boolean isDefined = ConditionalAnchorTracer.existsAnchor( callingClassParameter, callingMethodParameter );
      if ( isDefined )
        super.ITracer_startTrace( index, data );
      
    }
  }

  public void ITracer_finishTrace( int index, InvocationData data )
  {
   
    if ( !fIsConditional )
    {
      super.ITracer_finishTrace( index, data );
    }
    else
    {
      
      String callingClassParameter = getParameter( "callingClass" );
      String callingMethodParameter = getParameter( "callingMethod" );      
      // Same check as at start, so a skipped start has its finish skipped too.
      boolean isDefined = ConditionalAnchorTracer.existsAnchor( callingClassParameter, callingMethodParameter );
      if ( isDefined )
         super.ITracer_finishTrace( index, data );
      
    }
    
  }




}
