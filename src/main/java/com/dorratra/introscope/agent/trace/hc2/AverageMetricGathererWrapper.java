/*
 * Keeps a running average, count, minimum and maximum of long samples on top of the
 * start-timestamp and read-state handling it inherits. Two static instances serve only as
 * factories, chosen by getFactory according to whether values are consumed on read. Each real
 * gatherer comes from getSharedElementInstance and owns its own RunningLongAverage. Samples arrive
 * through combineValue or merge, and whole elements are folded in through specificCombine.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IGathererElement;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;
import com.dorratra.math.RunningLongAverage;

/**
 * Provides an average/min/max implementation on top of an entry/exit tracing component .
 */
public class AverageMetricGathererWrapper extends MetricGathererWrapper
{

  /**
   * Shared engine given to the two factory instances, which are not meant to gather data
   * themselves.
   */
  private static final RunningLongAverage kNullEngine = new RunningLongAverage();
  /**
   * Factory instances built through the one-argument constructor, so both point at kNullEngine.
   */
  private static final AverageMetricGathererWrapper kConsumedInstancer = new AverageMetricGathererWrapper( true );
  private static final AverageMetricGathererWrapper kNonConsumedInstancer = new AverageMetricGathererWrapper( false );

  private final RunningLongAverage engine;

  /**
   * Returns a prebuilt factory and never allocates; call getInstance on the result to get a
   * working gatherer.
   */
  public static AverageMetricGathererWrapper getFactory( boolean shouldBeConsumed )
  {
    return shouldBeConsumed ? kConsumedInstancer : kNonConsumedInstancer;
  }

  private AverageMetricGathererWrapper( boolean shouldBeConsumedOnRead )
  {
    this( shouldBeConsumedOnRead, true );
  }

  private AverageMetricGathererWrapper( boolean shouldBeConsumedOnRead, boolean isOnlyInstancer )
  {
    super( shouldBeConsumedOnRead );
    // Only instances built with isOnlyInstancer false get a private engine, so data from one
    // gatherer never mixes with another's.
    engine = isOnlyInstancer ? kNullEngine : new RunningLongAverage();  // The null instancer singleton engine is not used
  }

  public long getValue()
  {
    return engine.getAverage();
  }

  public IGathererElement getInstance()
  {
    return getSharedElementInstance();
  }

  public final ISharedElement getSharedElementInstance()
  {
    // Passes false so the new element gets its own engine, and keeps this instance's
    // consume-on-read setting.
    return new AverageMetricGathererWrapper( shouldBeConsumendOnRead(), false );
  }

  public final long getCount()
  {
    return engine.getCount();
  }

  public final void combineValue( long value )
  {
    engine.combineValue( value );
  }

  public final void reset()
  {
    engine.reset();
  }

  public final long getMaximum()
  {
    return engine.getMaximum();
  }

  public final long getMinimum()
  {
    return engine.getMinimum();
  }

  protected void specificCombine( ISharedElement offered )
  {
    // Folds another element's average, count, minimum and maximum into this engine in one step,
    // instead of replaying its samples.
    engine.combineValue( offered.getValue(), offered.getCount(), offered.getMinimum(), offered.getMaximum() );
  }

  public final void merge( long value, long start )
  {
    // Lowers the start timestamp first when start is earlier, then adds the sample, so an
    // element's time span covers every merged value.
    super.combineTime( start );
    engine.combineValue( value );
  }

  public final void merge( int value, long start )
  {
    super.combineTime( start );
    engine.combineValue( value );
  }

  // -- UNIMPLEMENTED --

  protected void decrease()
  {
    throw new Error( "Not Implemented" );
  }

  protected void increase()
  {
    throw new Error( "Not Implemented" );
  }

  public final void resetMinMax()
  {
    // Calls the full engine reset, so average and count are cleared together with the minimum and
    // maximum.
    engine.reset();
  }

  public final void setValue( long value )
  {
  }

  protected void forceSpecificCombine( ISharedElement offered )
  {
    specificCombine( offered );
  }

}
