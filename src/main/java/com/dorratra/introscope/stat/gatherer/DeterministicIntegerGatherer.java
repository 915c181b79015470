/*
 * Replays a preset sequence of int values as timesliced harvests for one fixed type cookie. Values
 * are appended with addValues. Each harvest reports the value at the current index over the span
 * from the last reset to the harvest time, or a data-absent value once the sequence is used up.
 * Each reset moves that span's start forward and may advance the index. Both accept methods throw
 * IncompatibleTypesException, so outside data never changes what is replayed.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;

public class DeterministicIntegerGatherer implements IGatherer {
  private final int fTypeCookie;
  private int[] fValues;
  private int fCurIndex;
  private long fLastTimestamp;
  private boolean fTimeToIncrement;
      
  public DeterministicIntegerGatherer(int typeCookie, long startTimestamp)
  {
    fTypeCookie = typeCookie;
    fValues = new int[0];
    fCurIndex = 0;
    fLastTimestamp = startTimestamp;
    fTimeToIncrement = false;
  }
  
  /**
   * Grows the array by copying the old values and then val into a fresh array. fCurIndex is left
   * as it is, so values added after the sequence ran out are picked up at the first appended
   * entry.
   */
  public final synchronized void addValues(int[] val) {
      int[] oldval = fValues;
      int newlen = oldval.length + val.length;
      
      fValues = new int[newlen];
      System.arraycopy(oldval, 0, fValues, 0, oldval.length);
      System.arraycopy(val, 0, fValues, oldval.length, val.length);
  }
  
  public final synchronized boolean hasDataRemaining() {
      return fCurIndex < fValues.length;
  }
  
  public final ATimeslicedValue[] IGatherer_harvestAndReset(long when)
  {
	  return IGatherer_harvestAndReset(when, BlameStackSnapshot.kEmptyBlameStackSnapshot);
  }
          
  public final synchronized ATimeslicedValue[] IGatherer_harvestAndReset(long when,
		                                                                 BlameStackSnapshot blameStack)
  {
      ATimeslicedValue[] ret = IGatherer_harvest(when, blameStack);
      IGatherer_reset(when);
      return ret;
  }
  
  public final ATimeslicedValue[] IGatherer_harvest(long when)
  {
	  return IGatherer_harvest(when, BlameStackSnapshot.kEmptyBlameStackSnapshot);
  }
          
  public final synchronized ATimeslicedValue[] IGatherer_harvest(long when, BlameStackSnapshot blameStack)
  {
      ATimeslicedValue[] ret = new ATimeslicedValue[1];
      if (hasDataRemaining()) {
          ret[0] = new IntegerTimeslicedValue(fTypeCookie, fLastTimestamp,
                                                     when, blameStack,
                                                     fValues[fCurIndex]);
      } else {
          ret[0] = new IntegerTimeslicedValue(fTypeCookie, fLastTimestamp,
                                              when, blameStack, true);
      }
      return ret;
  }
  
  public final synchronized void IGatherer_reset(long when)
  {
      fLastTimestamp = when;
      if (hasDataRemaining()) {
          // The flag toggles on every reset while data remains, so the index moves only on every
          // second reset. Starting at index 0 with the flag false, the first reset only sets the
          // flag, and the second moves to index 1 and clears it. Each value is therefore reported
          // in two consecutive slices.
          if (fTimeToIncrement) {
              fCurIndex++;
          }
          fTimeToIncrement = !fTimeToIncrement;
      }
  }

  public final void IGatherer_acceptAggregateTimeslicedValue(ATimeslicedValue newAggregate) throws IncompatibleTypesException
  {
      throw new IncompatibleTypesException("Can't change value of a deterministic gatherer");
  }
  
  public final void IGatherer_reinitialize()
  {
      
  }

  public final int IGatherer_getESETypeCookie()
  {
	  return fTypeCookie;
  }

  public boolean IGatherer_canCombineData() {
      return false;
  }

  public void forceToExist(BlameStackSnapshot blameStack) {

  }

  public void acceptValueNonSync(IMetricDataValue value) throws IncompatibleTypesException {
      throw new IncompatibleTypesException("Can't change value of a deterministic gatherer");
  }

  public IMetricDataValue harvestAndReinitializeNonSync(long harvestTimeMS) {
      // Harvests without resetting, so the start timestamp and index stay put and repeated calls
      // return the same value; harvestAndAbandonNonSync behaves the same way.
      return IGatherer_harvest(harvestTimeMS)[0];
  }

  public boolean IGatherer_hasNewData(int epoch) {
      return true;
  }

  public long IGatherer_getStartTimestamp() {
      return fLastTimestamp;
  }

  public IMetricDataValue harvestAndAbandonNonSync(long harvestTimeMS) {
      return IGatherer_harvest(harvestTimeMS)[0];
  }

}
