package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

/**
 * All Gatherers should subclass this abstract base class.
 * <p>
 * Four key operations are similar across all Gatherers:
 * <ul>
 *   <li> Accept new data points ({@link #addIntegerDataPointNonSync} for example)
 *   <li> Harvest (&amp; reset)
 *   <li> Reset
 *   <li> Reinitialize
 * </ul>
 * These four operations must be synchronized with each other so that no two
 * are ever executing concurrently.
 * <p>
 * We implement these synchronized methods as final so that subclasses don't
 * need to worry about the synchronization. These methods all achieve this
 * synchronization by synchronizing on the gatherer.
 * <p>
 * The implication of this is that when extending AGatherer you should not
 * provide any methods that synchronize (or require synchronization) on the 
 * gatherer.
 * <p>
 * Sometimes it is important for an external entity (specifically the {@link
 * com.dorratra.introscope.stat.gatherer.ESEMap}) to perform several operations on a Gatherer and
 * guarantee no interleaving of these operations from other threads. For this
 * purpose, all of the above operations have a protected final counterpart,
 * the semantics of which are exactly the same except that they require the 
 * caller to have synchronized on the gatherer.
 * 
 */
public abstract class AGatherer implements IGatherer
{
  private int fESETypeCookie;
  private long fGatherStartTimestampInMillis;

  /**
   * Keeps track of whether or not this gatherer contains data.
   */
  private boolean fDataPresent;
  /**
   * Set by newDataPointsReceived and cleared by the next harvest; tells whether the gatherer took
   * data since the last harvest.
   */
  private boolean fIsNewData;
  /**
   * Counts consecutive harvests with no new data; zeroed again when a harvest finds new data.
   */
  private int fMetricDataRemovedInterval;
  /**
   * Threshold of idle harvests, replaced by whatever IGatherer_hasNewData is passed; 3000 applies
   * only until the first such call.
   */
  private int fMetricExplosionNumberOfTimeSlicesForRemoval = 3000;
  /**
   * Construct a gatherer. This protected constructor is only used by subclasses.
   * <p>
   * The caller of this constructor will pass the current time as the starttime
   * of the gatherer.
   * <p>
   * Creating or wrapping a gatherer is a serialized operation, consequently 
   * all that this constructor need do is store instance data.
   * 
   * @param typeCookie  resourceType cookie for the type of gatherer.
   * @param startTimestamp  start timestamp for the gatherer.
   */
  protected AGatherer(int typeCookie, long startTimestamp)
  {
    fESETypeCookie = typeCookie;
    fGatherStartTimestampInMillis = startTimestamp;
    fMetricDataRemovedInterval = 0;
  }

  /**
   * Get the ESE type cookie for this gatherer.
   */
  public final int getESETypeCookie()
  {
    return fESETypeCookie;
  }

  /**
   * Get the start timestamp of this gatherer.
   */
  public final long getStartTimestampInMillis()
  {
    return fGatherStartTimestampInMillis;
  }

  /**
   * Reset the start timestamp for this gatherer.
   *
   * @param newTimestamp  the new starting timestamp.
   */
  protected final void resetStartTimestamp(long newTimestamp)
  {
    fGatherStartTimestampInMillis = newTimestamp;
  }

  /**
   * Accept a timesliced value into this gatherer. It is up to the gatherer to
   * decide what to do with this value, the only requirement is that if the
   * gatherer makes data available on a harvest then the most recent timesliced
   * value that was accepted and has a timestamp of the last harvest time should
   * be included in the harvest.
   * <p>
   * For example:
   *
   * <code><pre>
   *
   * Gatherer.reset(10)   // Reset gatherer to an empty state at time 10
   *
   * outValues = Gatherer.harvest(20)
   *
   * // outValues should contain a datapoint with a timestamp of 20
   *
   * Gatherer.reset()
   * Gatherer.acceptAggregateTimeslicedValue({ 5,6 - 30})
   *
   * outValues = Gatherer.harvest(30)
   *
   * // outValue should contain the accepted datapoint
   *
   * Gatherer.reset(10)   // Reset gatherer
   *
   * outValues = Gatherer.harvest(5) // lower the timestamp than in last value
   *
   * // undefined behaviour, can expect runtime exception
   *
   * </pre></code>
   */
  public final synchronized void acceptAggregateTimeslicedValue(ATimeslicedValue newAggregate)
      throws IncompatibleTypesException
  {
    // A null or data-absent aggregate is ignored entirely, so it neither reaches the subclass nor
    // marks the gatherer as holding data.
    if (newAggregate != null && !newAggregate.dataIsAbsent())
    {
      doAcceptAggregateTimeslicedValue(newAggregate);
      // Marked present only after the subclass accepted the value, so an
      // IncompatibleTypesException leaves the flag unchanged.
      noteDataIsPresent();
    }
    
  }
  
  /**
   * Non-synchronized version of accept, to be used by ESEMap.
   */
  public final void acceptValueNonSync(IMetricDataValue newValue)
      throws IncompatibleTypesException
  {
    // Unlike the synchronized accept, there is no null check here: a null value throws
    // NullPointerException. The caller must already hold the gatherer's lock.
    if (newValue.dataIsAbsent()) return;
    doAcceptAggregateTimeslicedValue(newValue);
    fDataPresent = true;
  }

  /**
   * Is data present in this gatherer
   */
  protected final boolean isDataPresent()
  {
    return fDataPresent;
  }

  /**
   * Is data absent in this gatherer
   */
  protected final boolean isDataAbsent()
  {
    return !fDataPresent;
  }

  /**
   * Note that data is present in this gatherer.
   */
  protected final void noteDataIsPresent()
  {
    fDataPresent = true;
  }

  /**
   * Note that data is absent in this gatherer.
   */
  protected final void noteDataIsAbsent()
  {
    fDataPresent = false;
  }

  /**
   * Harvest the current data from this data point with the specified fully qualified
   * BlameStackSnapshot and then reset the state of this gatherer so that in further
   * harvests will not produce any more data points older than the specified time.
   *
   * @param when  time which a data value should be harvested from the state
   *              of the gatherer.
   * @param blame BlameStackSnapshot that was used to get to the current data point.
   */
  public final synchronized ATimeslicedValue[] harvestAndReset(long when, BlameStackSnapshot blame)
  {
    // Harvest must come before reset, or the reset would clear the data this call is meant to
    // return.
    ATimeslicedValue[] results = harvest(when, blame);
    reset(when);
    return results;
  }
  public IMetricDataValue harvestAndReinitializeNonSync(long harvestTimeMS)
  {
	  // Assumes doHarvest returns at least one element; only the first is handed back and any
	  // others are dropped.
	  ATimeslicedValue[] result = harvest(harvestTimeMS, BlameStackSnapshot.kEmptyBlameStackSnapshot);
	  reset(harvestTimeMS);
	  // Unlike harvestAndReset, the present flag is also cleared, so the next harvest reports
	  // absent data until new values arrive.
	  noteDataIsAbsent();
	  return result[0];
  }
  
  public IMetricDataValue harvestAndAbandonNonSync(long harvestTimeMS)
  {
	  // Harvests without resetting, so the gatherer keeps its accumulated state.
	  ATimeslicedValue[] result = harvest(harvestTimeMS, BlameStackSnapshot.kEmptyBlameStackSnapshot);
	  return result[0];
  }

  

  
  /**
   * Protected final non-synchronized version of harvest (to be called by
   * ESEMap while the map is synchronized on the gatherer).
   */
  protected final ATimeslicedValue[] harvest(long when, BlameStackSnapshot blame)
  {
	// Every harvest, including the unsynchronized ones, advances the idle-harvest bookkeeping
	// before the subclass harvest runs.
	changeMetricDataState();  
    return doHarvest(when, blame);
  }

    
  /**
   * Protected final non-synchronized version of reset (to be called by
   * ESEMap while the map is synchronized on the gatherer).
   */
  protected final void reset(long when)
  {
    doReset(when);
  }
  
  /**
   * Reinitialize this gatherer, discarding old data without
   * losing the details of the gatherer.
   */
  public final synchronized void reinitialize()
  {
    doReinitialize();
    // Cleared after doReinitialize so the flag matches the now empty state.
    noteDataIsAbsent();
  }
  
  /**
   * Protected final non-synchronized version of reinitialize
   * (to be called by ESEMap while the map is synchronized on the gatherer).
   */
  protected final void reinitializeNonSync()
  {
    doReinitialize();
    noteDataIsAbsent();
  }

  /**
   * Accept a timesliced value into this gatherer. It is up to the gatherer to
   * decide what to do with this value, the only requirement is that if the
   * gatherer makes data available on a harvest then the most recent timesliced
   * value that was accepted and has a timestamp of the last harvest time should
   * be included in the harvest.
   * <p>
   * For example:
   *
   * <code><pre>
   *
   * Gatherer.reset(10)   // Reset gatherer to an empty state at time 10
   *
   * outValues = Gatherer.harvest(20)
   *
   * // outValues should contain a datapoint with a timestamp of 20
   *
   * Gatherer.reset()
   * Gatherer.acceptAggregateTimeslicedValue({ 5,6 - 30})
   *
   * outValues = Gatherer.harvest(30)
   *
   * // outValue should contain the accepted datapoint
   *
   * Gatherer.reset(10)   // Reset gatherer
   *
   * outValues = Gatherer.harvest(5) // lower the timestamp than in last value
   *
   * // undefined behaviour, can expect runtime exception
   *
   * </pre></code>
   */
  protected abstract void doAcceptAggregateTimeslicedValue(IMetricDataValue newAggregate)
      throws IncompatibleTypesException;

  /**
   * Harvest the current data from this gatherer.
   */
  protected abstract ATimeslicedValue[] doHarvest(long when, BlameStackSnapshot blame);

  /**
   * Reset this gatherer so that in further harvests it will not produce any more
   * data points older than the specified time. This method should clear certain
   * values in the gatherer without bothering to save details to be returned on
   * the next harvest
   */
  protected abstract void doReset(long when);
  
  /**
   * Reinitialize this gatherer, discarding old data without
   * losing the details of the gatherer. This method is obliged to set
   * up the gatherer so that it is entirely empty, and no data can be harvested.
   */
  protected abstract void doReinitialize();
  
  /**
   * Returns a string representation of this gatherer
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    // Example: a cookie of 26 prints as "type: 0x1a".
    buf.append("type: 0x");
    buf.append(Integer.toHexString(fESETypeCookie));
    buf.append(" absent: ");
    buf.append(isDataAbsent());
    buf.append(" starttime: ");
    buf.append(getStartTimestampInMillis());
    return buf.toString();
  }

  // 
  // Bridging methods (thin wrappers over the public/final/synchronized methods)
  // which provide the IGatherer interface. This means that subclasses of
  // AGatherer don't have to explicitly implement IGatherer and hence eliminates
  // confusion.
  //
  //@{
  
  public final ATimeslicedValue[] IGatherer_harvestAndReset(long when)
  {
    // Not itself synchronized; harvestAndReset takes the gatherer lock.
    return harvestAndReset(when, BlameStackSnapshot.kEmptyBlameStackSnapshot);
  }

  public final ATimeslicedValue[] IGatherer_harvestAndReset(long when, BlameStackSnapshot blame)
  {
    return harvestAndReset(when, blame);
  }

  public final synchronized ATimeslicedValue[] IGatherer_harvest(long when)
  {
    return harvest(when, BlameStackSnapshot.kEmptyBlameStackSnapshot);
  }

  public final synchronized ATimeslicedValue[] IGatherer_harvest(long when, BlameStackSnapshot blame)
  {
    return harvest(when, blame);
  }
  
  public final synchronized void IGatherer_reset(long when)
  {
    reset(when);
  }
  
  public final void IGatherer_acceptAggregateTimeslicedValue(ATimeslicedValue newAggregate)
      throws IncompatibleTypesException
  {
    acceptAggregateTimeslicedValue(newAggregate);
  }

  public final void IGatherer_reinitialize()
  {
    reinitialize();
  }
  
  public final int IGatherer_getESETypeCookie()
  {
    return getESETypeCookie();
  }
  
  /**
   * Combining subclasses override this to return true; BlameHandlingGatherer caches the answer
   * once at construction.
   */
  public boolean IGatherer_canCombineData()
  {
     /* By default Gatherer can not be combined, if they can, then they are 
        responsible for overriding this method */
     return false;
  }   
  
  public void forceToExist(BlameStackSnapshot blameStackSnapshot)
  {
	  // Only sets the present flag; the blame snapshot is ignored here.
	  noteDataIsPresent();
  }
  
  public void changeMetricDataState() {
	  
	  // Example: three harvests with no new data bring the interval to 3, and the next harvest
	  // after new data returns it to 0 and clears the new-data flag.
	  if(fIsNewData) {
		  if(fMetricDataRemovedInterval > 0) {
			  fMetricDataRemovedInterval = 0;
		  }
		  fIsNewData = false;
	  }else {
		  fMetricDataRemovedInterval++;
	  }
	  
  }
  
  /**
   * Also updates the stored threshold as a side effect, so the latest caller's slice count is used
   * from then on.
   */
  public boolean IGatherer_hasNewData(int numberOfTimeSlices) {
	  
	//Set the value if first time and when value is changed
	if((numberOfTimeSlices != fMetricExplosionNumberOfTimeSlicesForRemoval))
		fMetricExplosionNumberOfTimeSlicesForRemoval = numberOfTimeSlices;
		
	  if(fIsNewData == true) {
		  return true;
	  } else {
		  // Strictly greater: with a threshold of 3000, 3000 idle harvests still count as having
		  // data, and only the 3001st reports none.
		  if(fMetricDataRemovedInterval > fMetricExplosionNumberOfTimeSlicesForRemoval) {
			  return false;
		  } else {
			  return true;
		  }
	  }
  }
  
  public long IGatherer_getStartTimestamp() {
	 return getStartTimestampInMillis();
  }
  
  /**
   * Subclasses call this when values arrive; the flag stays set until the next harvest consumes
   * it.
   */
  protected final void newDataPointsReceived() {
		
		if(!fIsNewData) {
			fIsNewData = true;
		}
  }
  //@}
}
