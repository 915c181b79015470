/*
 * Routes the data of one metric to a separate underlying gatherer for each distinct
 * BlameStackSnapshot; the empty snapshot always goes to a default gatherer created up front, and
 * other snapshots get a gatherer created the first time they are seen. Accepting a value picks the
 * gatherer from the value's own snapshot, while the no-snapshot harvest, reset and reinitialize
 * calls visit the default gatherer first and then every per-snapshot gatherer. The per-snapshot
 * map is built lazily and guarded by fGathererLock. When a metric is supplied, each new snapshot
 * is also recorded by its top component name and this object is registered in the factory's
 * snapshot cache, which lets removeGatherer later drop that snapshot's gatherer by name.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * BlameHandlingGatherer. In particular this class knows how to properly 
 * stick to the syntax and semantics defined in classname BlameStackSnapshot
 * and act accordingly. 
 * For a particular metric, i.e. an instance of BlameHandlingGatherer,
 * each unique BlameStackSnapshot will be associated with one Gatherer.
 * BlameHandlingGatherer interface resembles IGather interface.
 *
 */

public class BlameHandlingGatherer implements IGatherer
{
    private final int fTypeCookie;
    /**
     * Per-snapshot gatherers keyed by BlameStackSnapshot, left null until the first non-empty
     * snapshot arrives; it never holds the default gatherer.
     */
    private Map fGatherers;
    private final Object fGathererLock = new Object();
    private final IGatherer fDefaultGatherer;
    private final boolean fCanCombine;
    /**
     * Maps a metric resource name, taken as component 0 of a snapshot, to the most recent snapshot
     * seen with that name; it is null for the single-argument constructor, and then no cache
     * registration or removal by name happens.
     */
    private final Map fBlameStackSnapshot;
    private AgentMetric fMetric;
    
    public BlameHandlingGatherer(int typeCookie)
    {
        Assertion.wilyAssert(false);  // Do we want to allow this constructor? Do we want to have dependency of BlameStackSnapshotCache
                                      // for applications that are not using it
        fTypeCookie = typeCookie;
        fGatherers = null;
        fDefaultGatherer = createUnderlyingGatherer();
        fMetric = null;
        fBlameStackSnapshot = null;
        // This must follow the assignment of fDefaultGatherer, because the empty snapshot resolves
        // to that field and the combine flag is read from it.
        fCanCombine = getGathererForBlameStackSnapshot(BlameStackSnapshot.kEmptyBlameStackSnapshot).IGatherer_canCombineData();
    }
    
    public BlameHandlingGatherer(int typeCookie, AgentMetric metric)
    {
        fTypeCookie = typeCookie;
        fGatherers = null;
        fDefaultGatherer = createUnderlyingGatherer();
        fMetric = metric;
        fBlameStackSnapshot = new HashMap(2); 
        // The flag comes only from the default gatherer, which is of the same type as every
        // per-snapshot gatherer, since all of them are made by createUnderlyingGatherer from the
        // same type cookie.
        fCanCombine = getGathererForBlameStackSnapshot(BlameStackSnapshot.kEmptyBlameStackSnapshot).IGatherer_canCombineData();
    }
    
    private int getTypeCookie()
    {
        return fTypeCookie;
    }
    
    private IGatherer createUnderlyingGatherer()
    {
       //This is the binding between resourceType and actual gatherer instantiated @ either at Map level or Metric level
       return GathererFactory.newGathererByType(getTypeCookie(), MasterClock.currentTimeMillis());
    }
    
    public AgentMetric getMetric()
    {
        return fMetric;
    }
    
    protected Map getGatherersMap()
    {
        if (fGatherers == null)
        {
          fGatherers = new HashMap(2);
        }
        return fGatherers;
    }

    /**
     * Never returns null when the factory returns a gatherer: the empty snapshot short-circuits to
     * the default without locking, and any other snapshot is looked up and, if absent, created and
     * stored under fGathererLock so two threads cannot create two gatherers for one snapshot.
     */
    public IGatherer getGathererForBlameStackSnapshot(BlameStackSnapshot blameStackSnapshot)
    {
        if (blameStackSnapshot.equals(BlameStackSnapshot.kEmptyBlameStackSnapshot))
        {
            return fDefaultGatherer;
        }
        else
        {
          IGatherer result;
          synchronized(fGathererLock) 
          {
            if (fGatherers == null)
            {
              fGatherers = new HashMap(2);
            }
            result = (IGatherer) fGatherers.get(blameStackSnapshot);
            if (result == null)
            {
              result = createUnderlyingGatherer();
              fGatherers.put(blameStackSnapshot, result);
              /*
               * Now that we know the created gatherer is unique, update the factory's mapping on
               * blame stack snapshot belongs to BlameHandlingGatherer(s). Though its synchronized
               * block, it shouldn't be too bad as such scenario would be seen when 'unique' blame
               * stack snapshot is seen for the first time. With proper BlameStackSnapshot caching
               * & single ValueGatherer instance, this shouldn't result into constant synchronization
               * overhead.
               */
              if (!blameStackSnapshot.equals(BlameStackSnapshot.kEmptyBlameStackSnapshot))
              {
                // If two snapshots share a top component, the later put replaces the earlier one,
                // so removeGatherer by that name reaches only the newest.
                String metricResourceName = blameStackSnapshot.getComponent(0);  //This assumption is that metric is always going to be 
                                                                                 //top most component of BlameStackSnapshot
                if (fBlameStackSnapshot != null)
                {
                    fBlameStackSnapshot.put(metricResourceName, blameStackSnapshot);
                    Map blameStackSnapshotMap = GathererFactory.getBlameStackSnapshotCache(metricResourceName);
                    // The factory's cache map is shared beyond this object, so the lookup and list
                    // update are done under its own monitor while fGathererLock is still held.
                    synchronized(blameStackSnapshotMap)
                    {
                      ArrayList gatherers = (ArrayList)blameStackSnapshotMap.get(metricResourceName);
                      if (gatherers == null)
                      {
                        gatherers = new ArrayList(5);
                        blameStackSnapshotMap.put(metricResourceName, gatherers);
                      }
                      gatherers.add(this);
                    }
                }
              }
            }
          }
          return result;
        }
    }
    
    public ATimeslicedValue[] IGatherer_harvestAndReset(long when, BlameStackSnapshot blameStackSnapshot)
    {
        ATimeslicedValue[] result = ATimeslicedValue.kZeroLengthTimeslicedValueArray;
        IGatherer gatherer = getGathererForBlameStackSnapshot(blameStackSnapshot);
        if (gatherer != null)
        {
          result = gatherer.IGatherer_harvestAndReset(when, blameStackSnapshot);
        }
        return result;
    }
    
    public ATimeslicedValue[] IGatherer_harvest(long when, BlameStackSnapshot blameStackSnapshot)
    {
        ATimeslicedValue[] result = ATimeslicedValue.kZeroLengthTimeslicedValueArray;
        IGatherer gatherer = getGathererForBlameStackSnapshot(blameStackSnapshot);
        if (gatherer != null)
        {
          result = gatherer.IGatherer_harvest(when, blameStackSnapshot);
        }
        return result;
    }
    
    /**
     * Builds one array from the default gatherer's values followed by those of each per-snapshot
     * gatherer; with a default yielding one value and two blamed gatherers yielding one each, the
     * result has three elements. The order among the blamed gatherers follows HashMap iteration
     * and is not fixed.
     */
    public ATimeslicedValue[] IGatherer_harvestAndReset(long when)
    {
        ATimeslicedValue[] result = ATimeslicedValue.kZeroLengthTimeslicedValueArray;
        
        ATimeslicedValue[] deflt = fDefaultGatherer.IGatherer_harvestAndReset(when, BlameStackSnapshot.kEmptyBlameStackSnapshot);
        if (deflt != null)
        {
          result = combineValues(result, deflt);
        }
        Map tempGatherers = null;
        synchronized (fGathererLock) {
            if (fGatherers == null)
            {
              return result;
            }
            // The map is copied under the lock and the gatherers are harvested outside it, so a
            // snapshot created concurrently by getGathererForBlameStackSnapshot cannot disturb the
            // iteration, and no underlying gatherer is called while fGathererLock is held.
            tempGatherers = new HashMap(fGatherers);
        }
        for (Iterator iterator = tempGatherers.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            BlameStackSnapshot blameStackSnapshot = (BlameStackSnapshot)entry.getKey();
            IGatherer gatherer = (IGatherer)entry.getValue();
            // Each gatherer is handed its own map key as the blame, so the harvested values carry
            // the snapshot they were gathered under.
            ATimeslicedValue[] current = gatherer.IGatherer_harvestAndReset(when, blameStackSnapshot);
            if (current != null)
            {
              result = combineValues(result, current);
            }
        }
        return result;
    }
    
    /**
     * Same traversal as the resetting variant, but the underlying gatherers keep their state, so
     * repeated calls can return the same data again.
     */
    public ATimeslicedValue[] IGatherer_harvest(long when)
    {
        ATimeslicedValue[] result = ATimeslicedValue.kZeroLengthTimeslicedValueArray;
        
        ATimeslicedValue[] deflt = fDefaultGatherer.IGatherer_harvest(when, BlameStackSnapshot.kEmptyBlameStackSnapshot);
        if (deflt != null)
        {
          result = combineValues(result, deflt);
        }
        Map tempGatherers = null;
        synchronized (fGathererLock) {
            if (fGatherers == null)
            {
              return result;
            }
            tempGatherers = new HashMap(fGatherers);
        }
        for (Iterator iterator = tempGatherers.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            BlameStackSnapshot blameStackSnapshot = (BlameStackSnapshot)entry.getKey();
            IGatherer gatherer = (IGatherer)entry.getValue();
            ATimeslicedValue[] current = gatherer.IGatherer_harvest(when, blameStackSnapshot);
            if (current != null)
            {
              result = combineValues(result, current);
            }
        }
        return result;
    }    
    private ATimeslicedValue[] combineValues(ATimeslicedValue[] array1, ATimeslicedValue[] array2)
    {
      return (ATimeslicedValue[])ArrayUtilities.append(array1, array2, ATimeslicedValue.class);
    }
    
    /**
     * Resets the default gatherer even when no per-snapshot map exists yet; the others are reset
     * from a copy taken under the lock.
     */
    public void IGatherer_reset(long when)
    {
      fDefaultGatherer.IGatherer_reset(when);
      Map tempGatherers = null;
      synchronized(fGathererLock)
      {
        if (fGatherers == null)
        {
          return;
        }
        tempGatherers = new HashMap(fGatherers);
      }
      for (Iterator iterator = tempGatherers.values().iterator(); iterator.hasNext();)
      {
        IGatherer gatherer = (IGatherer)iterator.next();
        gatherer.IGatherer_reset(when);
      }
    }    
    
    /**
     * Routing uses the snapshot carried by the value itself, so the first value with a new
     * snapshot also creates and registers that snapshot's gatherer.
     */
    public void IGatherer_acceptAggregateTimeslicedValue(ATimeslicedValue newAggregate) throws IncompatibleTypesException
    {
      IGatherer gatherer = getGathererForBlameStackSnapshot(newAggregate.getBlameStackSnapshot());
      gatherer.IGatherer_acceptAggregateTimeslicedValue(newAggregate);
    }
    
    public void IGatherer_reinitialize()
    {
      fDefaultGatherer.IGatherer_reinitialize();
      Map tempGatherers = null;
      synchronized(fGathererLock)
      {
        if (fGatherers == null)
        {
          return;
        }
        tempGatherers = new HashMap(fGatherers);
      }
      for (Iterator iterator = tempGatherers.values().iterator(); iterator.hasNext();)
      {
        IGatherer gatherer = (IGatherer)iterator.next();
        gatherer.IGatherer_reinitialize();
      }
    }
    
    public int IGatherer_getESETypeCookie()
    {
        return getTypeCookie();
    }
    
    public boolean IGatherer_canCombineData()
    {
      return fCanCombine;
    }   
    
    /**
     * Resolving the snapshot here can create its gatherer, so forcing a metric to exist under a
     * new snapshot also adds a map entry.
     */
    public void forceToExist(BlameStackSnapshot blameStackSnapshot)
    {
       this.getGathererForBlameStackSnapshot(blameStackSnapshot).forceToExist(blameStackSnapshot);
    }

    /**
     * Not supported by this class; this and the two following NonSync methods only call
     * Assertion.unimplemented, and the harvest variants then return null.
     */
    public void acceptValueNonSync(IMetricDataValue value)
        throws IncompatibleTypesException
    {
      Assertion.unimplemented();
      //We should never reach this path for this class. For Calculator Gatherer.
    }

    public IMetricDataValue harvestAndReinitializeNonSync(long harvestTimeMS)
    {
      Assertion.unimplemented();
      //We should never reach this path for this class. For Calculator Gatherer.
      return null;
    }

    public IMetricDataValue harvestAndAbandonNonSync(long harvestTimeMS)
    {
      Assertion.unimplemented();
      //We should never reach this path for this class. For Calculator Gatherer.
      return null;
    }
    
    /**
     * Takes the snapshot recorded under the given name and drops its gatherer from the map; the
     * default gatherer and the factory cache list are left as they are.
     */
    public void removeGatherer(String metricName)
    {
      BlameStackSnapshot blameStackSnapshot = null;
      synchronized(fGathererLock)
      {
        if (fBlameStackSnapshot != null )
        {
          blameStackSnapshot = (BlameStackSnapshot)fBlameStackSnapshot.remove(metricName);
          if (fGatherers == null)
          {
            return;
          }
          fGatherers.remove(blameStackSnapshot);
        }
      }
    }

	/**
	 * The default gatherer is always asked first. The loop then walks the live map under the lock
	 * and stops at the first gatherer that reports new data, so later gatherers are not consulted
	 * once the answer is true.
	 */
	@Override
	public boolean IGatherer_hasNewData(int numberOfTimeSlices) {
		
		boolean hasNewData = fDefaultGatherer.IGatherer_hasNewData(numberOfTimeSlices);
		synchronized(fGathererLock)
	      {
	        if (fGatherers == null)
	        {
	          return hasNewData;
	        }
	        Iterator iterator = fGatherers.values().iterator();
	      
	      while ((!hasNewData) && (iterator.hasNext())) {
	        IGatherer gatherer = (IGatherer)iterator.next();
	        hasNewData = (hasNewData ) || (gatherer.IGatherer_hasNewData(numberOfTimeSlices));
	      }
	    }
	    
	    return hasNewData;
	}

	/**
	 * Does not consult the default or any per-snapshot gatherer, so the same constant is returned
	 * whatever data is held.
	 */
	@Override
	public long IGatherer_getStartTimestamp() {
		return 0;
	}

}
