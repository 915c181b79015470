package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

/**
 * Abstract long gatherer. This gatherer records the following details:
 * <ul>
 *   <li> Sum
 *   <li> Count of data points aggregated into the sum
 *   <li> Minimum
 *   <li> Maximum
 * </ul>
 * Simple gathering algorithm for each child of this gatherer is to accept values
 * and increase the sum and (if applicable) count. On harvest a new {@link LongTimeslicedValue}
 * is created with the above data.
 * <p>
 * In several cases gatherer types can be broken down into a DataSource (which provides
 * values) and a Calculation (which calculates them before gathering). Gatherers of this
 * kind should utilize an instance of such a calculation as a Strategy which implements the
 * logic of the class, the derived class should forward all methods to this Strategy.
 */
public abstract class ALongCombiningGatherer extends ACombiningGatherer
{
  /**
   * Protected constructor to be used by subclasses of 
   * {@link ALongCombiningGatherer}.
   */
  protected ALongCombiningGatherer(int typeCookie, long startTimestamp)
  {
    super(typeCookie, startTimestamp);
  }
  
  @Override
  protected ATimeslicedValue doCombiningHarvest(long asOfTimestamp, BlameStackSnapshot blame)
  {
    // An empty gatherer still yields a value, flagged absent, with the same cookie and time span
    // instead of null.
    if (isDataAbsent())
      return new LongTimeslicedValue(getESETypeCookie(), getStartTimestampInMillis(), 
          asOfTimestamp, blame, true);
    
    // Min and max come from the subclass; while no value has been received they hold
    // Long.MAX_VALUE and Long.MIN_VALUE respectively.
    return new LongTimeslicedValue(getESETypeCookie(), getStartTimestampInMillis(), asOfTimestamp, 
        blame, getDataPointCount(), false, getLongValue(), getLongMinimum(), getLongMaximum());
  }

  /**
   * Get the current value in this gatherer.
   */
  public abstract long getLongValue();
  
  /**
   * Get the current minimum value in this gatherer.
   * Returns long Max-Value if no value has been received.
   */
  public abstract long getLongMinimum();
  
  /**
   * Get the current maximum value in this gatherer.
   * Returns long Min-Value if no value has been received.
   */
  public abstract long getLongMaximum();
  
  
  /**
   * Disregarding the previously stored minimum value, set a new one.
   * Should only be used after a gatherer reset()
   * @param longMin  New minimun value
   */
  protected abstract void directSetLongMinimum(long longMin);
  
  /**
   * Disregarding the previously stored maximum value, set a new one.
   * Should only be used after a gatherer reset()
   * @param longMax  New maximum value
   */
  protected abstract void directSetLongMaximum(long longMax);
  
  
  protected final void doAcceptAggregateTimeslicedValue(IMetricDataValue newAggregate)
      throws IncompatibleTypesException
  {
    LongTimeslicedValue typedAggregate;
    try
    {
      // Casting alone inside the try keeps exceptions raised by the subclass accept from being
      // reported as type errors.
      typedAggregate = (LongTimeslicedValue)newAggregate;
    }
    catch (ClassCastException cce)
    {
      // Appending the value calls its toString, which, unlike the integer variant, is not guarded
      // here.
      throw new IncompatibleTypesException(new StringBuffer().append("Failed to cast the object: ")
          .append(newAggregate).append(" to a LongTimeslicedValue").toString(), cce);
    }
    
    doAcceptAggregateLongTimeslicedValue(typedAggregate);
  }
  
  /**
   * Specific Accept aggregate method for long gatherers i.e. accepts LongTimeslicedValue(s) only.
   * @param newAggregate the aggregate LongTimeslicedValue
   */
  protected abstract void doAcceptAggregateLongTimeslicedValue(
          LongTimeslicedValue newAggregate);
  
  
  /**
   * The first point overwrites both bounds, because the stored sentinels would otherwise be
   * compared against it.
   */
  protected void syncSinglePointBounds(long value)
  {
    if (isFirstDataPoint()) 
    {
      directSetLongMaximum(value);
      directSetLongMinimum(value);
    }
    else
    {
      if (value > getLongMaximum()) directSetLongMaximum(value);
      if (value < getLongMinimum()) directSetLongMinimum(value);
    }
  }
  
  /**
   * Merges the aggregate's own min and max; the first aggregate replaces the sentinels outright.
   */
  protected void syncAggregateBounds(LongTimeslicedValue newAggregate)
  {
    if (isFirstDataPoint())
    {
      directSetLongMaximum(newAggregate.getMaximum());
      directSetLongMinimum(newAggregate.getMinimum());
    }
    else
    {
      if (newAggregate.getMaximum() > getLongMaximum()) directSetLongMaximum(newAggregate.getMaximum());
      if (newAggregate.getMinimum() < getLongMinimum()) directSetLongMinimum(newAggregate.getMinimum());
    }
  }
}
