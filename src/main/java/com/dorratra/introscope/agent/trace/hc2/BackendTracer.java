/*
 * Traces calls to backend components as blame points whose metrics are filed under "Backends|". On
 * each start trace it looks for the nearest frontend blame point, or else the front boundary
 * stored in the invocation data. When one is found and no end boundary is set yet, it creates
 * "Called" timer, per-interval and, when forced, stall and error metrics under that frontend. It
 * then sets an end boundary for as long as the call lasts. It can also add similar metrics under
 * the current business transaction, and on end trace it adds a stall metric under the previous
 * blame point.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.MetricTypes;
import com.dorratra.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.List;

/**
 * Blame point tracer for backend components, also creating "Called" metrics under the calling frontend.
 */


public class BackendTracer extends BlamePointTracer
{
  /**
   * Format pattern passed to a custom name formatter in getAppMapName.
   */
  protected final static String appMapFormatter = "{database}";

  public static final String kBackendsCategoryPrefix = "Backends|";

  /**
   * Text appended after the frontend key by getCalledPrefix; the metric's own name follows it.
   */
  private static final String kCalledBackendsMetricPrefix = "Called ";
  private static final String kCalledBackendsCategoryPrefix = "Called Backends|";

  private static final boolean kDefaultDoBackendForTransactionComponents = false;
  private boolean fDoBackendForTransactionComponents = kDefaultDoBackendForTransactionComponents;

  public BackendTracer( IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject )
  {
    super( agent, parameters, probe, sampleTracedObject );
  }

  // #######################################
  // ####   ITracerFactory interface   #####
  // #######################################

  public boolean ITracerFactory_isShutoff()
  {
    // ALWAYS RETURNS FALSE
    return false;
  }

  public ReentrancyLevel ITracerFactory_getReentrancyLevel()
  {
    return ReentrancyLevel.kInstance;
  }

  protected final boolean hasContextualMetrics()
  {
    return true;
  }

  protected String getComponentName( InvocationData data )
  {
    String name = formatParameterizedName( data );
    // A name that already begins with "Backends" is kept as is, e.g. "Backends|Orders DB". Any
    // other name gets the prefix, e.g. "Orders DB" becomes "Backends|Orders DB".
    if ( !name.startsWith( "Backends" ) )
      name = kBackendsCategoryPrefix + name;
    return name;
  }

  // #######################################
  // #######   ITracer interface   #########
  // #######################################

  public void doOnStartTrace( int index, IStackElement dataElement, ITransactionElement element )
  {
    super.doOnStartTrace( index, dataElement, element );

    // Assumes the element is a WilyTransactionElement; only a call that created Called metrics
    // sets the end boundary here.
    if ( ( ( WilyTransactionElement )element ).isHasCalledBackendMetrics() )
    {
      // Sets the endboundary that disallows the startCursor to see the backend
      ( ( InvocationData )dataElement ).setEndBoundary( index );
    }
  }

  /**
   * Called at every end trace for the element
   */
  public void doOnEndTrace( int index, IStackElement dataElement, ITransactionElement element )
  {
    super.doOnEndTrace( index, dataElement, element );

    // Clears at the same index the boundary set in doOnStartTrace, so the boundary holds only
    // while this backend call is open.
    if ( ( ( WilyTransactionElement )element ).isHasCalledBackendMetrics() )
    {
      // Unsets the endboundary set at start trace
      ( ( InvocationData )dataElement ).unsetEndBoundary( index );
    }
  }



  public IIntegerAverageDataAccumulator getResponseTimeAccumulator( String name )
  {
    return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator( name );
  }

  public ILongIntervalCounterDataAccumulator getPerIntervalAccumulator( String name )
  {
    return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator( name );
  }


  protected AgentMetric[] createTimerMetric( String formattedMetricName )
  {
    // Each create method asks the repository for a metric of a backend-specific type and wraps it
    // in a one-element array for addMetric. The text passed along is used when the name is
    // rejected.
    final int metricType = MetricTypes.kBackendIntegerDuration;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType( getAgent(), formattedMetricName, metricType,
                                                                  "Invalid Names:Invalid name given for an integer duration metric" );
    return new AgentMetric[]{ metric };
  }

  protected AgentMetric[] createPerIntervalMetric( String formattedMetricName )
  {
    final int metricType = MetricTypes.kBackendLongIntervalCounter;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType( getAgent(), formattedMetricName, metricType,
                                                                  "Invalid Names:Invalid name given for a long interval counter metric" );
    return new AgentMetric[]{ metric };
  }

  protected AgentMetric[] createConcurrentInvocationMetric( String formattedMetricName )
  {
    final int metricType = MetricTypes.kBackendIntegerFluctuatingCounter;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType( getAgent(), formattedMetricName, metricType,
                                                                  "Invalid Names:Invalid name given for an integer fluctuating counter metric" );
    return new AgentMetric[]{ metric };
  }

  protected AgentMetric[] createErrorsMetric( String formattedMetricName )
  {
    // Errors use the same long interval counter type as the per-interval metric.
    final int metricType = MetricTypes.kBackendLongIntervalCounter;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType( getAgent(), formattedMetricName, metricType,
                                                                  "Invalid Names:Invalid name given for a long interval counter metric" );
    return new AgentMetric[]{ metric };
  }

  protected AgentMetric[] createStallsMetric( String formattedMetricName )
  {
    final int metricType = MetricTypes.kBackendIntegerAggregatingFluctuatingCounter;
    AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType( getAgent(), formattedMetricName, metricType,
                                                                  "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric" );
    return new AgentMetric[]{ metric };
  }


  public ITransactionElement getElementOnStartTrace( Object execution, int index, IStackElement dataElement, ITransactionElement element )
  {
    InvocationData data = ( InvocationData )dataElement;
    // The superclass builds this call's blame element first; the Called metrics below are added
    // onto that element.
    WilyTransactionElement result = ( WilyTransactionElement )super.getElementOnStartTrace( execution, index, data, element );

    // Null when the walk meets a backend before any frontend, i.e. when this call sits below
    // another backend.
    IBlameTransactionElement frontendElement = getFrontendElementForCalledBackendMetrics( result );
    // A non-null end boundary means an enclosing backend already created Called metrics, so nested
    // backends do not create them twice.
    String currentBackendFromOldMode = data.getEndBoundary();

    if ( frontendElement != null && currentBackendFromOldMode == null )  // Frontend && !Backend
    {
      createCalledMetrics( index, data, result, frontendElement );
      result.setHasCalledBackendMetrics( true );
    }
    else
    {
      // Falls back to the front boundary string stored in the invocation data when no frontend
      // blame element was found.
      String currentFrontendFromOldMode = data.getFrontBoundary();
      if ( currentFrontendFromOldMode != null && currentBackendFromOldMode == null )
      {
        createCalledMetrics( index, data, result, getCalledPrefix( currentFrontendFromOldMode ) );
        result.setHasCalledBackendMetrics( true );
      }
    }

    // A static flag on WilyTransactionStructure gates the extra metrics filed under the current
    // business transaction.
    if ( WilyTransactionStructure.fDoBackendForTransactionComponents )
    {
      IBizTrx businessTransaction = VirtualStack.getTransactionCache().getBizTrx();
      if ( businessTransaction != null )
        createCalledBusinessMetrics( index, data, result, businessTransaction );
    }

    return result;
  }

  protected void createCalledBusinessMetrics( int index, InvocationData data, WilyTransactionElement result, IBizTrx businessTransaction )
  {
    // Uses the component name already stored at this index, so it must run after the start trace
    // has set that name.
    String metricName = data.getComponentNameAt( index );
    String previousKey = businessTransaction.getBizFullName();
    // The business transaction's full name plays the role of the frontend key, e.g. "<biz full
    // name>|Called <timer metric name>".
    String calledPrefix = getCalledPrefix( previousKey );

    // The Btc variants create metrics of business-transaction types instead of the backend types
    // used by createCalledMetrics.
    AgentMetric[] timerMetric = createTimerMetricBtc( calledPrefix + getTimerMetricName( metricName ) );
    result.addMetric( timerMetric, result.getTimerRepository() );

    AgentMetric[] perIntervalMetric = createPerIntervalMetricBtc( calledPrefix + getPerIntervalMetricName( metricName ) );
    result.addMetric( perIntervalMetric, result.getPerIntervalRepository() );

    // Stall and error metrics are added only when the standard blame metrics are forced; timer and
    // per-interval metrics are always added.
    if ( shouldForceStandardBlameMetrics() )
    {

      AgentMetric[] stallMetric = createStallsMetricBtc( calledPrefix + getStallsMetricName( metricName ) );
      result.addMetric( stallMetric, result.getStallsRepository() );

      AgentMetric[] errorMetric = createErrorsMetricBtc( calledPrefix + getErrorsMetricName( metricName ) );
      result.addMetric( errorMetric, result.getErrorsRepository() );
    }
  }

  protected void createCalledMetrics( int index, InvocationData data, WilyTransactionElement result, IBlameTransactionElement frontendElement )
  {
    // Turns the frontend element's blame name into the prefix and then delegates to the string
    // version.
    String calledPrefix = getCalledPrefix( frontendElement );
    createCalledMetrics( index, data, result, calledPrefix );
  }

  private void createCalledMetrics( int index, InvocationData data, WilyTransactionElement result, String calledPrefix )
  {
    String metricName = data.getComponentNameAt( index );

    // Collects every metric created for this call, so the whole set can be registered under the
    // prefix as one metric group.
    List metricsForGrouping = new ArrayList();

    AgentMetric[] timerMetric = createTimerMetric( calledPrefix + getTimerMetricName( metricName ) );
    result.addMetric( timerMetric, result.getTimerRepository() );
    metricsForGrouping.add( timerMetric[0] );

    AgentMetric[] perIntervalMetric = createPerIntervalMetric( calledPrefix + getPerIntervalMetricName( metricName ) );
    result.addMetric( perIntervalMetric, result.getPerIntervalRepository() );
    metricsForGrouping.add( perIntervalMetric[0] );

    if ( shouldForceStandardBlameMetrics() )
    {
      AgentMetric[] stallMetric = createStallsMetric( calledPrefix + getStallsMetricName( metricName ) );
      result.addMetric( stallMetric, result.getStallsRepository() );
      metricsForGrouping.add( stallMetric[0] );

      AgentMetric[] errorMetric = createErrorsMetric( calledPrefix + getErrorsMetricName( metricName ) );
      result.addMetric( errorMetric, result.getErrorsRepository() );
      metricsForGrouping.add( errorMetric[0] );
    }

    // Registers the group under the prefix itself, so all Called metrics of one frontend share a
    // group key.
    getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup( calledPrefix, metricsForGrouping );
  }

  protected boolean subscribeToDownstreamErrors()
  {
    return true;
  }

  protected boolean subscribeToDownstreamStalls()
  {
    return true;
  }

  public static String getCalledPrefix( IBlameTransactionElement frontendElement )
  {
    // Assumes the frontend element is a WilyTransactionElement, whose blame name becomes the key.
    String previousKey = ( ( WilyTransactionElement )frontendElement ).getBlameName();
    String calledPrefix = getCalledPrefix( previousKey );
    return calledPrefix;
  }

  public static String getCalledPrefix( String frontendKey )
  {
    // For example, the key "Frontends|Apps|Shop" gives "Frontends|Apps|Shop|Called ", and callers
    // then append the metric name.
    String calledPrefix = frontendKey + "|" + kCalledBackendsMetricPrefix;
    return calledPrefix;
  }


  /**
   * Walks from the latest blame point back through previous ones, returning the start-trace blame
   * point of the first frontend. It returns null if it meets a backend first or runs out of blame
   * points. For the chain backend B, then plain P, then frontend F, it steps from B to P, then
   * from P to F, and returns F's start point. Because the current element is checked only for
   * being a frontend, a backend as the latest point does not stop the walk.
   */
  public static IBlameTransactionElement getFrontendElementForCalledBackendMetrics( IBlameTransactionElement mostRecentBlamePoint )
  {
    // Go up in the blame points on the same level until one is a frontend or a backend

    IBlameTransactionElement cursor = mostRecentBlamePoint;

    while ( cursor != null )
    {
      if ( cursor.isFrontend() )
      {
        return cursor.getStartTraceBlamePoint();
      }

      cursor = cursor.getPreviousBlamePoint();

      if ( cursor != null && cursor.isFrontend() )
      {
        return cursor.getStartTraceBlamePoint();
      }

      if ( cursor != null && cursor.isBackend() )
      {
        break;
      }
    }

    return null;
  }


  public ITransactionElement getElementOnEndTrace( Object execution, int index, IStackElement dataElement, ITransactionElement element )
  {
    InvocationData data = ( InvocationData )dataElement;
    WilyTransactionElement result = ( WilyTransactionElement )super.getElementOnEndTrace( execution, index, data, element );

    // The start cursor at this index is the blame element recorded for the call at start trace;
    // its previous blame point is the caller.
    IBlameTransactionElement start = ( IBlameTransactionElement )data.getStartCursorAt( index );
    IBlameTransactionElement previous = start.getPreviousBlamePoint();
    if ( previous != null )
    {
      String metricName = data.getComponentNameAt( index );

      String calledPrefix = getCalledPrefix( previous );

      if ( shouldForceStandardBlameMetrics() )
      {
        AgentMetric[] stallMetric = createStallsMetric( calledPrefix + getStallsMetricName( metricName ) );
        // Adds the stall metric to the stall data structure of the end-trace element, with the
        // Called prefix of the previous blame point.
        result.addMetric( stallMetric, result.fStallsDataStructure );
      }
    }

    return result;

  }

  // #####################################
  // #### Name Management (can override)
  // #####################################


  protected String getAppMapName( Object sampleTracedObject, InvocationData data, int index, String fallBack )
  {
    // Without a custom formatter the caller's fallback name is returned unchanged.
    INameFormatter myFormatter = getCustomNameFormatter();

    if ( myFormatter != null )
    {
      String result = myFormatter.INameFormatter_format( appMapFormatter, data );
      return result;
    }
    else
    {
      return fallBack;
    }

  }

  // #######################################
  // ########## BLAME MANAGEMENT  ##########
  // #######################################

  protected int getBlameStatus()
  {
    return BlameTransactionElement.kBackend;
  }
}
