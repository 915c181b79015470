package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;

/**
 * Abstract integer gatherer. This gatherer records the following details:
 * <ul>
 *   <li> Sum
 *   <li> Count of data points aggregated into the sum
 *   <li> Minimum
 *   <li> Maximum
 * </ul>
 * Simple gathering algorithm for each child of this gatherer is to accept values
 * and increase the sum and (if applicable) count. On harvest a new {@link IntegerTimeslicedValue}
 * is created with the above data.
 * <p>
 * In several cases gatherer types can be broken down into a DataSource (which provides
 * values) and a Calculation (which calculates them before gathering). Gatherers of this
 * kind should utilize an instance of such a calculation as a Strategy which implements the
 * logic of the class, the derived class should forward all methods to this Strategy.
 */
public abstract class AIntegerCombiningGatherer extends ACombiningGatherer
{
  /**
   * Protected constructor to be used by subclasses of {@link AIntegerCombiningGatherer}.
   */
  protected AIntegerCombiningGatherer(int typeCookie, long startTimestamp)
  {
    super(typeCookie, startTimestamp);
  }
  
  @Override
  protected ATimeslicedValue doCombiningHarvest(long asOfTimestamp, BlameStackSnapshot blame)
  {
    // An empty gatherer still yields a value, flagged absent, with the same cookie and time span
    // instead of null.
    if (isDataAbsent())
      return new IntegerTimeslicedValue(getESETypeCookie(), getStartTimestampInMillis(), 
          asOfTimestamp, blame, true);
    
    // Min and max come from the subclass; while no value has been received they hold
    // Integer.MAX_VALUE and Integer.MIN_VALUE respectively.
    return new IntegerTimeslicedValue(getESETypeCookie(), getStartTimestampInMillis(), asOfTimestamp, 
        blame, getDataPointCount(), false, getIntValue(), getIntMinimum(), getIntMaximum());
  }

  protected final void doAcceptAggregateTimeslicedValue(IMetricDataValue value)
      throws IncompatibleTypesException
  {
    // A value of the wrong runtime type is reported as IncompatibleTypesException with the
    // original cast failure attached as the cause.
    try
    {
      doAcceptAggregateIntegerTimeslicedValue((IntegerTimeslicedValue) value);
    }
    catch (ClassCastException cce)
    {
      String valueString = "Unknown";
      // value.toString() may itself throw; any such failure is swallowed so that it cannot hide
      // the incompatible-type error, and "Unknown" is used instead.
      try
      {
        valueString = value.toString();
      }
      catch (Throwable t)
      {
      }
      throw new IncompatibleTypesException(new StringBuffer().append("Failed to cast the object: ").append(valueString)
          .append(" (of type: ").append(value.getClass()).append(") to an IntegerTimeslicedValue").toString(), cce);
    }
  }
  
  /**
   * Specific Accept aggregate method for integer gatherers i.e. 
   * accepts IntegerTimeslicedValue(s) only.  
   */
  protected abstract void doAcceptAggregateIntegerTimeslicedValue(
      IntegerTimeslicedValue value);
  
  
  /**
   * Get the current value in this gatherer.
   */
  public abstract int getIntValue();
  
  /**
   * Get the current minimum value in this gatherer.
   * Returns int Max-Value if no value has been received.
   */
  public abstract int getIntMinimum();
  
  /**
   * Get the current maximum value in this gatherer.
   * Returns int Min-Value if no value has been received.
   */
  public abstract int getIntMaximum();
  
  /**
   * Disregarding the previously stored minimum value, set a new one.
   * Should only be used after a gatherer reset()
   * @param intMinimum  New minimum value
   */
  protected abstract void directSetIntMinimum(int intMinimum);
  
  /**
   * Disregarding the previously stored maximum value, set a new one.
   * Should only be used after a gatherer reset()
   * @param intMaximum  New maximum value
   */
  protected abstract void directSetIntMaximum(int intMaximum);
  
  
  
  /**
   * The first point overwrites both bounds, because the stored sentinels would otherwise be
   * compared against it.
   */
  protected void syncSinglePointBounds(int value)
  {
    if (isFirstDataPoint())
    {
      directSetIntMaximum(value);
      directSetIntMinimum(value);
    }
    else 
    {
      if (value > getIntMaximum()) directSetIntMaximum(value);
      if (value < getIntMinimum()) directSetIntMinimum(value);
    }
  }
  
  /**
   * Same rule as the single-point case but widened by the aggregate's own min and max, for example
   * {3..9} merged into {5..7} gives {3..9}.
   */
  protected void syncAggregateBounds(IntegerTimeslicedValue newAggregate)
  {
    if (isFirstDataPoint())
    {
      directSetIntMaximum(newAggregate.getMaximum());
      directSetIntMinimum(newAggregate.getMinimum());
    }
    else
    {
      if (newAggregate.getMaximum() > getIntMaximum()) directSetIntMaximum(newAggregate.getMaximum());
      if (newAggregate.getMinimum() < getIntMinimum()) directSetIntMinimum(newAggregate.getMinimum());
    }
  }
}
