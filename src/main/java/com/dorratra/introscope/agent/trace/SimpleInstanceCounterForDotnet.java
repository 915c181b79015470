/*
 * Counts live instances of each probed class and writes the count to fluctuating counter metrics.
 * A tracer finishing a traced call adds two objects as weak references to the InstanceSet shared
 * by all tracers of that class name: the call's target, when its runtime class name equals the
 * probed name, and any non-null return value. The first constructor registers a heartbeat behavior
 * that periodically queues work on the agent's shared async queue. That work walks every bucket
 * chain of every set, unlinks references whose referent is gone, and then sets every counter of
 * each set to that set's current size.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.task.ASimpleExecutableItem;
import com.dorratra.wilyassert.Assertion;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/* SimpleInstanceCounterForDotnet keeps every tracked instance in a hashtable of
 * weak references, so the number of instances tracked per class is limited.
 * 
 * The default limit is 25,000. To raise the clamp limit add the following property:
 * com.dorratra.introscope.agent.simpleInstanceCounter.referenceTrackingLimit . 
 * 
 * Once the limit is reached new instances are no longer tracked and a warning
 * is logged (at most 20 times), so the metric may report fewer instances than
 * really exist.
 *
 * Unlike SimpleInstanceCounter no ReferenceQueue is used; cleared weak
 * references are purged by scanning each InstanceSet when the counts are updated.
 */
public final class SimpleInstanceCounterForDotnet extends ASingleInstanceTracerFactory {
  

  /*=========================================================================*\
   |  CONSTANTS
  \*=========================================================================*/
  private static final InstanceSet[] kZeroLengthInstanceSetArray = new InstanceSet[0];
  
  
  /*=========================================================================*\
   |  SYSTEM STATE
  \*=========================================================================*/
  private static Map                sClassToInstanceMap;
  /**
   * Non-null after the first initialize, which is how later calls skip creating the map and
   * registering a second behavior.
   */
  private static IRegisteredBehavior sBehavior;
  /**
   * Reassigned by each initialize call; finishTrace passes it on to noticeMetricName.
   */
  private static  IAgent fAgent;
  /**
   * Cap on references per set, taken from the tracking property or 25000 when absent.
   */
  private static long sInstanceTrackingLimit; 


  /*=========================================================================*\
   |  STATIC INITIALIZATION
  \*=========================================================================*/
  private static final String kTrackingProperty = "com.dorratra.introscope.agent.simpleInstanceCounter.referenceTrackingLimit"; 
  private static final int kInstanceTrackingClamp = 25000;
  
  /**
   * Class-level synchronization keeps concurrent first constructions from each building a map and
   * registering a behavior.
   */
  private static synchronized void initialize( IAgent agent ) {
    fAgent = agent; 
    if ( sBehavior == null ) {
      sClassToInstanceMap = new HashMap();
      sInstanceTrackingLimit = agent.IAgent_getIndexedProperties().getLongProperty(kTrackingProperty, kInstanceTrackingClamp); 
      
      // Run the instance counting work every 7.5 seconds
      sBehavior = agent.IAgent_getConfigHeartbeat().addBehavior( new InstanceCountingBehavior( agent ),
                                                                  "Simple Instance Counter",
                                                                  true,
                                                                  7500L,
                                                                  true );
    }
  }

  
  /*=========================================================================*\
   |  CREATION API
  \*=========================================================================*/
  public SimpleInstanceCounterForDotnet( IAgent              agent,
                                 AttributeListing     parameters,
                                 ProbeIdentification  probe,
                                 Object               sampleTracedObject) {
    super( agent, parameters, probe, sampleTracedObject );
    // Has to precede getInstanceSet, whose synchronized block needs sClassToInstanceMap to exist
    // already.
    initialize( agent );

    // All tracers probing one runtime class name share this set, so one count feeds every metric
    // name they register.
    fInstanceSet = getInstanceSet( probe.getRuntimeFullClassName() );
  }

  
  /*=========================================================================*\
   |  CONSTRUCTOR STATE
  \*=========================================================================*/
  private final InstanceSet fInstanceSet;
    
     
  /*=========================================================================*\
  |  ITracerFactory API
 \*=========================================================================*/
  public boolean ITracerFactory_isShutoff() {
    return false;
  }
  
  public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kNone;
  }
    
  
  /*=========================================================================*\
  |  ITracer API
 \*=========================================================================*/
  public void ITracer_startTrace( int tracerIndex, InvocationData invocationData ) {
  }
  
    
  public void ITracer_finishTrace( int tracerIndex, InvocationData invocationData ) {
    // The metric name is registered first, which also gives the set the agent used by the limit
    // warning.
    Object instance = invocationData.getInvocationObject();
    // registers the counter metric for this invocation's metric name
    fInstanceSet.noticeMetricName( fAgent, formatParameterizedName( invocationData ));
    
    // Only track instances of exactly the probed class
    if ( instance != null ) {
      // Exact name equality, so objects of a subclass of the probed class are not counted through
      // this path.
      boolean nameCheck = instance.getClass().getName().equals( fInstanceSet.fClassName );
      if ( nameCheck ) {
        fInstanceSet.noticeInstance( instance );  // add it to the list to track (weakly)
      }
    }
    
    // also track non-null return values
    if ( invocationData.hasMethodResultAvailable() ) {
      // No class check here: a non-null return value of any type is added to this class's set.
      Object returnValue = invocationData.getInvocationReturnValueAsObject ();
      if ( returnValue != null )  {
        fInstanceSet.noticeInstance ( returnValue );
      }
    }
  }
   
  
  /**
   * Get-or-create under the map monitor, so one class name never gets two sets.
   */
  private static InstanceSet getInstanceSet( String className ) {
    synchronized ( sClassToInstanceMap ) {
      InstanceSet instanceSet = (InstanceSet)sClassToInstanceMap.get( className );
      if ( instanceSet == null ) {
        instanceSet = new InstanceSet( className );
        sClassToInstanceMap.put( className, instanceSet );
      }
      
      return instanceSet;
    }
  }
  
  

  /** Purges cleared references from every set and updates counters.
   */
  private static void updateInstanceCounts( IAgent agent ) {
    InstanceSet[] instanceSets;
    synchronized(sClassToInstanceMap) {
    	// Snapshot taken under the map lock so purging and counter updates run without holding it.
    	instanceSets = (InstanceSet[])sClassToInstanceMap.values().toArray( kZeroLengthInstanceSetArray );
    }
    
    for (int i = 0; i < instanceSets.length; i++) {
    	InstanceSet instanceSet = instanceSets[ i ];
    	//there is no need for sync as purge calls synchronized methods in the InstanceSet.
    	purge(instanceSet);
    }
    
    // Takes a fresh snapshot of the map, so a set added during purging still gets its counters
    // written.
    updateCountMetrics(agent);
  }
  
  /**
   * @param instanceSet
   * iterates through the set of weak references looking for null.  When null is found, it is removed from the set.
   */
  private static void purge(InstanceSet instanceSet) {
	  // Reads the table reference once without the set's lock; removeInstance takes that lock for
	  // each individual unlink.
	  InstanceReference[] fTable = instanceSet.getInstanceReferenceArray();
	  
	  for (int i = 0; i < fTable.length; i++) {
		  InstanceReference currentEntry = fTable[i];
		  if (currentEntry != null)
		  {
			  // Holds the saved successor so the walk can continue after the current entry is
			  // unlinked.
			  InstanceReference nextEntry = null;
			  //advance to the end of the list at the i'th entry
			  do 
			  {
				  // The successor is saved before any removal: for a chain A→B→C with B cleared, C
				  // is saved, B is unlinked, and the walk resumes at C.
				  nextEntry = currentEntry.fNext;
				  // A null referent means the collector has cleared this reference; live entries
				  // are left in place.
				  if (currentEntry.get() == null)
				  {
					  instanceSet.removeInstance(currentEntry);
				  }
				  currentEntry = nextEntry;
			  } while (nextEntry != null);
		  }
	  }
  }
  
  
  /** Updates the counters of the metrics associated with each classes.
   */
  private static void updateCountMetrics( IAgent agent ) {
    InstanceSet[]           instanceSets;
    
    synchronized ( sClassToInstanceMap ) {
      // Sets are copied under the map lock and updated after releasing it.
      instanceSets  = (InstanceSet[])sClassToInstanceMap.values().toArray( kZeroLengthInstanceSetArray );
    }
    

    for ( int i = 0 ; i < instanceSets.length ; i++ ) {
      instanceSets[ i ].updateCounters();
    }
  }
  
  
  /*=========================================================================*\
   |  INNER CLASSES
  \*=========================================================================*/
  /** Set of all the instances associated with a class.
   */
  private static final class InstanceSet {
    
    /* Counts the number of time we have issued the messages. */
    private static int sWarnLoggerCount = 0;
    
    /**
     * A new set has no counters and an empty 95-bucket table.
     */
    public InstanceSet( String className ) {
      fClassName = className;
      fMetrics   = kZeroLengthMetricArray;
      fTable     = new InstanceReference[ kDefaultInitialCapacity ];
      fCount     = 0;
    }

    
    private Object getMetricLock() {
      return this;
    }
    
    
    /**
     * The set itself serves as both metric and instance lock, so all of these operations exclude
     * one another.
     */
    private Object getInstanceLock() {
      return this;
    }
    
    /**
     * Returns the live array, not a copy; purge walks it and relies on removeInstance for the
     * locked unlink.
     */
    public InstanceReference[] getInstanceReferenceArray()
    {
    	return fTable;
    }
    
    /**
     * Runs on every finishTrace and records the agent later needed to log the limit warning.
     */
    public void noticeMetricName( IAgent agent, String metricName ) {
    	myagent = agent;
      IIntegerFluctuatingCounterDataAccumulator  counter = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator( metricName );
      
      synchronized ( getMetricLock() ) {
    	boolean containsCounter = false;
    	for ( int i = 0; i < fMetrics.length; i++ )
    		if ( fMetrics[ i ].equals(counter) ) containsCounter = true;
        
    	// Counters already present by equals are skipped; a new one goes into a fresh array one
    	// slot longer, so an array already read by updateCounters never changes.
    	if ( !containsCounter ) {
          IIntegerFluctuatingCounterDataAccumulator[] newMetrics = new IIntegerFluctuatingCounterDataAccumulator[ fMetrics.length + 1 ];
          System.arraycopy( fMetrics, 0, newMetrics, 0, fMetrics.length );
          newMetrics[ fMetrics.length ] = counter;
          fMetrics = newMetrics;
        }
      }
    }
 
    
    public void updateCounters() {
      // Reads the array reference once; a counter registered mid-loop is set on the next pass.
      IIntegerFluctuatingCounterDataAccumulator[] metrics = fMetrics; 
      int count   = size();
        
      for ( int i = 0; i < metrics.length; i++ )
        metrics[ i ].IIntegerCounterDataAccumulator_setValue( count );
    }
    
    
    private int size() {
      synchronized ( getInstanceLock() ) {
        return fCount;
      }
    }
   
    
    public void noticeInstance( Object instance ) {
      // With the default 25000, a set reaches 25001 references before the next new object is
      // refused; adding resumes once purges bring the count back down to the limit.
      if( fCount > sInstanceTrackingLimit ) {
        /*
         * The warning is logged at most kWarnLogLimit times across all sets.
         */
        if (sWarnLoggerCount < kWarnLogLimit) {
          // For a refused return value the class named here may not be the set's own class.
          myagent.IAgent_getModuleFeedback().warn("SimpleInstanceCounter: while tracking instances of type " + 
              instance.getClass().getName() + " , too many instances are being tracked in a " +
              " short interval. Clamp limit of " + sInstanceTrackingLimit + 
              " has reached and " +
              " tracking new instances will stop. To raise clamp limit, add property " +
              kTrackingProperty);
          sWarnLoggerCount++;
        }
      } else {
        synchronized ( getInstanceLock() ) {
          // Identity hash keeps distinct objects apart even when their class overrides hashCode,
          // and is stored for use after the referent is gone.
          int hashcode = System.identityHashCode( instance );
        
          // Skips objects already present, so the same instance never adds to the count twice.
          if ( !contains( instance, hashcode ) ) {
            // Created without a queue; only purge's scan notices when its referent is cleared.
            InstanceReference reference = new InstanceReference( instance, hashcode, this);
            add( reference );
          }
        }
      }
    }
    
    
    public void removeInstance( InstanceReference reference ) {
      synchronized ( getInstanceLock() ) {
        remove( reference );
      }
    }
    
    
    private void add( InstanceReference value ) {
      // Clearing the sign bit keeps the index in range: a hash of -5 becomes 2147483643, which
      // lands in bucket 93 of 95.
      int index = (value.hashCode() & 0x7FFFFFFF) % fTable.length;
      
      value.fNext = fTable[ index ];
      fTable[ index ] = value;
      fCount++;
    
      // Growth starts when fCount passes length × 0.75, so the 72nd entry grows 95 buckets to 191.
      if (fCount > ((float)fTable.length * kLoadFactor)) rehash();
    }
    
    
    private void remove( InstanceReference value ) {
      int                 index     = (value.hashCode() & 0x7FFFFFFF) % fTable.length;
      InstanceReference   previous  = null;
      
      for ( InstanceReference reference = fTable[index]; reference != null; reference = reference.fNext ) {
        // Compared by identity, so the exact reference purge passed in is the one unlinked.
        if ( reference == value ) {
          if ( previous == null ) {
            fTable[ index ] = reference.fNext;
          } else {
            previous.fNext = reference.fNext;
          }
          
          fCount--;
          return;
        }
        
        previous = reference;
      }
     
      Assertion.wilyFail( "should never try and remove an instance reference not in the set" );
    }
    
    
    /**
     * Walks only the selected bucket; a cleared reference yields null and matches no live object.
     */
    private boolean contains( Object instance, int hashcode ) {
      for ( InstanceReference reference = fTable[ (hashcode & 0x7FFFFFFF) % fTable.length ]; reference != null; reference = reference.fNext )
        if ( reference.get() == instance ) return true;
      
      return false;
    }
    
    
    private void rehash() {
      // Length 2n+1 stays odd: 95, 191, 383.
      InstanceReference[] newTable = new InstanceReference[ (fTable.length * 2) + 1 ];
      
      for ( int i = 0; i < fTable.length; i++ ) {
        for ( InstanceReference reference = fTable[i], nextReference = null; reference != null; reference = nextReference ) {
          nextReference = reference.fNext;
          // Stored hashes let cleared entries move to the bucket a later remove will search.
          int index = (reference.hashCode() & 0x7FFFFFFF) % newTable.length;
          reference.fNext = newTable[ index ];
          newTable[ index ] = reference;
        }
      }
      
      fTable = newTable;
    }
     
    private IAgent myagent = null;
    public final String                                             fClassName;
    private IIntegerFluctuatingCounterDataAccumulator[] fMetrics;
    private InstanceReference[]                       fTable;
    /**
     * Count of linked references, cleared ones included until purge removes them; this is the
     * value written to the counters.
     */
    private int                                       fCount;
    private static final int kWarnLogLimit = 20; 
    
    
    /*=======================================================================*\
     |  CONSTANTS
    \*=======================================================================*/
    private static final IIntegerFluctuatingCounterDataAccumulator[] kZeroLengthMetricArray       = new IIntegerFluctuatingCounterDataAccumulator[0];
    private static final int                                          kDefaultInitialCapacity       = 95;
    private static final float                                        kLoadFactor                   = 0.75f;
  }

  /* Weak reference to an instance tracked in an InstanceSet. It is not
   * registered with a ReferenceQueue; cleared references are found by purge().
   */
  private static final class InstanceReference extends WeakReference {
    
    public InstanceReference( Object instance, int hashCode, InstanceSet instanceSet )
    {
      // No queue is passed, so the collector clears this reference without enqueuing it anywhere.
      super( instance );
      this.fInstanceSet = instanceSet;
      // Kept so remove can find the bucket after get starts returning null.
      this.fHashCode    = hashCode;
      
    }
    
    
    /**
     * Equal when the same object or when both referents are the same object; any two cleared
     * references compare equal since both hold null.
     */
    public boolean equals( Object o ) {
      if ( this == o ) return true;
      if ( !(o instanceof InstanceReference) ) return false;
      
      Object t = this.get();
      Object u = ((InstanceReference)o).get();
      
      return t == u;
    }
    
    
    public int hashCode() {
      return this.fHashCode;
    }
    
    
    public final InstanceSet fInstanceSet;
    private final int        fHashCode;
    public InstanceReference fNext;  
  }

  /*=========================================================================*\
   |  BEHAVIORS
  \*=========================================================================*/
  /** Heartbeat behavior that queues an update of the instance counts
   *  and their counters on the shared async queue.
   */
  private static final class InstanceCountingBehavior implements ITimestampedRunnable {

    public InstanceCountingBehavior( IAgent agent ) {
      fAgent = agent;
    }
    

    /**
     * Only enqueues work; purging and counter updates run when the shared async queue executes the
     * item.
     */
    public void ITimestampedRunnable_execute( long nowInMillis ) {
      fAgent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem( new ASimpleExecutableItem() {
        public void IExecutableItem_execute() {
          updateInstanceCounts( fAgent );
        }
      });
    }


    private final IAgent fAgent;
  }

  
  /*=========================================================================*\
   |  TEST IMPORTS
  \*=========================================================================*/
  /** For unit testing to call in a synchronous manner.
   */
  static void debug_updateInstanceCounts( IAgent agent ) {
    // Bypasses the heartbeat and async queue so a test observes purged counts as soon as this
    // returns.
    updateInstanceCounts( agent );
  }
 }
