/*
 * Accumulator over long values that keeps a value, count, minimum, maximum, and start and end
 * timestamps. It supports increasing or decreasing with an optional count, combining values or
 * times, merging another element, resets, and producing an instance.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface IGathererElement
{

	public void reset();

	public long getCount();

	public long getMinimum();

	public long getMaximum();

	public long getValue();

	public void setValue(long value);

	public IGathererElement getInstance();

	public long getStartTimestamp();

	public long getEndTimestamp();

  public void increase(long incValue);
  public void increase(long incValue, long inc);
  
  public void decrease(long decValue);
  public void decrease(long decrValue, long incrCount);
  
  public void combineValue(long value);
  public void combineTime(long start, long end);
  public void combineTime(long timeStamp);
  
  public void merge(IGathererElement mergedElement);
  
  public void resetMinMax();
	
}
