/*
 * Counts live instances of each probed class and publishes the count to fluctuating counter
 * metrics. A tracer that finishes a traced call records two objects as weak references in the
 * InstanceSet shared by all tracers of that class name: the call's target object, when its runtime
 * class name matches the probed class exactly, and any non-null return value. When the garbage
 * collector clears a referent, the reference is enqueued on the shared ReferenceQueue. A heartbeat
 * behavior, registered by the first constructor, periodically queues work that drains that queue,
 * unlinks each cleared reference from its owning set and writes every set's current size to all of
 * its counters.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.task.ASimpleExecutableItem;
import com.dorratra.wilyassert.Assertion;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/* SimpleInstanceCounter keeps every tracked instance in a hashtable of weak
 * references, so the number of instances tracked per class is limited.
 * 
 * The default limit is 25,000. To raise the clamp limit add the following property:
 * com.dorratra.introscope.agent.simpleInstanceCounter.referenceTrackingLimit . 
 * 
 * Once the limit is reached new instances are no longer tracked and a warning
 * is logged (at most 20 times), so the metric may report fewer instances than
 * really exist.
*/
public final class SimpleInstanceCounter extends ASingleInstanceTracerFactory {
  

  /*=========================================================================*\
   |  CONSTANTS
  \*=========================================================================*/
  private static final InstanceSet[] kZeroLengthInstanceSetArray = new InstanceSet[0];
  
  
  /*=========================================================================*\
   |  SYSTEM STATE
  \*=========================================================================*/
  private static ReferenceQueue     sReferenceQueue;
  /**
   * Maps a runtime class name to its InstanceSet; initialize creates it, and every read or insert
   * happens under its own monitor.
   */
  private static Map                sClassToInstanceMap;
  /**
   * Non-null once the heartbeat behavior is registered; initialize tests it so the queue, map,
   * limit and behavior are created only on the first call.
   */
  private static IRegisteredBehavior sBehavior;
  /**
   * Holds the agent from the most recent initialize call, overwritten by every constructor;
   * finishTrace passes it to noticeMetricName.
   */
  private static  IAgent fAgent;
  /**
   * Per-set cap on tracked references, read from the tracking property with 25000 as the fallback;
   * noticeInstance compares each set's count against it.
   */
  private static long sInstanceTrackingLimit; 


  /*=========================================================================*\
   |  STATIC INITIALIZATION
  \*=========================================================================*/
  private static final String kTrackingProperty = "com.dorratra.introscope.agent.simpleInstanceCounter.referenceTrackingLimit"; 
  private static final int kInstanceTrackingClamp = 25000;
  
  /**
   * Synchronized on the class, so two tracers built at once cannot both see sBehavior as null and
   * register two behaviors or replace each other's map and queue.
   */
  private static synchronized void initialize( IAgent agent ) {
    fAgent = agent; 
    if ( sBehavior == null ) {
      sReferenceQueue     = new ReferenceQueue();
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
  public SimpleInstanceCounter( IAgent              agent,
                                 AttributeListing     parameters,
                                 ProbeIdentification  probe,
                                 Object               sampleTracedObject) {
    super( agent, parameters, probe, sampleTracedObject );
    // Must run before getInstanceSet, which synchronizes on sClassToInstanceMap; on the first
    // construction that map does not exist until initialize creates it.
    initialize( agent );

    // Tracers probing the same runtime class name get the same InstanceSet, so their instances are
    // counted together and each of their metric names receives that one count.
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
    // Registers the metric name before recording any object, which also hands the set the agent it
    // needs if the limit warning must be logged.
    Object instance = invocationData.getInvocationObject();
    // registers the counter metric for this invocation's metric name
    fInstanceSet.noticeMetricName( fAgent, formatParameterizedName( invocationData ));
    
    // Only track instances of exactly the probed class
    if ( instance != null ) {
      // Names are compared exactly, so subclass instances are skipped: with probed class A, a call
      // on an instance of subclass B records nothing here.
      boolean nameCheck = instance.getClass().getName().equals( fInstanceSet.fClassName );
      if ( nameCheck ) {
        fInstanceSet.noticeInstance( instance );  // add it to the list to track (weakly)
      }
    }
    
    // also track non-null return values
    if ( invocationData.hasMethodResultAvailable() ) {
      // Return values skip the class-name check, so an object of any type returned by a probed
      // method is counted in this class's set.
      Object returnValue = invocationData.getInvocationReturnValueAsObject ();
      if ( returnValue != null )  {
        fInstanceSet.noticeInstance ( returnValue );
      }
    }
  }
   
  
  /**
   * Looks up or creates the set under the map's monitor, so concurrent constructors for one class
   * name end up sharing a single set.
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
  
  

  /** Removes collected instances from their sets and updates counters.
   */
  private static void updateInstanceCounts( IAgent agent ) {
    // poll does not block and returns null once no cleared reference is waiting, which ends the
    // drain.
    for ( InstanceReference reference = (InstanceReference)sReferenceQueue.poll();
        reference != null;
        reference = (InstanceReference)sReferenceQueue.poll() ) {
      // Each reference carries its owning set, so it is unlinked from exactly that table without
      // searching the others.
      reference.fInstanceSet.removeInstance(reference);
    }
       
    // Counts are published after the drain, so the sizes written exclude every referent already
    // collected and enqueued.
    updateCountMetrics( agent );
  }
  
  
  /** Updates the counters of the metrics associated with each classes.
   */
  private static void updateCountMetrics( IAgent agent ) {
    InstanceSet[]           instanceSets;
    
    synchronized ( sClassToInstanceMap ) {
      // Copies the sets under the map lock and releases it before touching counters; a set added
      // after the copy is picked up on the next pass.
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
    
    public InstanceSet( String className ) {
      fClassName = className;
      fMetrics   = kZeroLengthMetricArray;
      fTable     = new InstanceReference[ kDefaultInitialCapacity ];
      fCount     = 0;
      
    }

    
    /**
     * Both lock getters return the set itself, so metric registration, adds, removes and size
     * reads all exclude one another.
     */
    private Object getMetricLock() {
      return this;
    }
    
    
    private Object getInstanceLock() {
      return this;
    }
    
    
    /**
     * Called on every finishTrace, so the counter lookup below repeats for each traced call.
     */
    public void noticeMetricName( IAgent agent, String metricName ) {
    	myagent = agent;
      IIntegerFluctuatingCounterDataAccumulator  counter = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator( metricName );
      
      synchronized ( getMetricLock() ) {
        boolean containsCounter = false;
        for ( int i = 0; i < fMetrics.length; i++ )
            if ( fMetrics[ i ].equals(counter) ) containsCounter = true;
        
        // A counter equal to one already held is not added again. The array is replaced, never
        // grown in place, so updateCounters can walk the array it read without holding the lock.
        if ( !containsCounter ) {
          IIntegerFluctuatingCounterDataAccumulator[] newMetrics = new IIntegerFluctuatingCounterDataAccumulator[ fMetrics.length + 1 ];
          System.arraycopy( fMetrics, 0, newMetrics, 0, fMetrics.length );
          newMetrics[ fMetrics.length ] = counter;
          fMetrics = newMetrics;
        }
      }
    }
 
    
    public void updateCounters() {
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
      // Uses fCount > limit, so with the default 25000 the set grows to 25001 references and the
      // next new object is the first refused; adding resumes once removals bring the count back
      // down to the limit.
      if( fCount > sInstanceTrackingLimit ) {
        /*
         * The warning is logged at most kWarnLogLimit times across all sets.
         */
        if (sWarnLoggerCount < kWarnLogLimit) {
          // The message names the refused object's class, which for a return value can differ from
          // the set's class name.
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
          // Identity hash rather than hashCode, so objects overriding equals and hashCode stay
          // distinct and the bucket can still be found after the referent is gone.
          int hashcode = System.identityHashCode( instance );
        
          // An object already tracked is not added twice, so repeated calls on one instance leave
          // the count unchanged.
          if ( !contains( instance, hashcode ) ) {
            // Registering with the shared queue is what lets updateInstanceCounts find this
            // reference once its referent is collected.
            InstanceReference reference = new InstanceReference( instance, hashcode, this, sReferenceQueue );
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
      // Masking the sign bit keeps the index non-negative: a hash of -5 becomes 2147483643, and
      // 2147483643 % 95 is bucket 93.
      int index = (value.hashCode() & 0x7FFFFFFF) % fTable.length;
      
      value.fNext = fTable[ index ];
      fTable[ index ] = value;
      fCount++;
    
      // With 95 buckets the threshold is 71.25, so the 72nd reference grows the table to 191
      // buckets, whose next threshold is 143.25.
      if (fCount > ((float)fTable.length * kLoadFactor)) rehash();
    }
    
    
    private void remove( InstanceReference value ) {
      int                 index     = (value.hashCode() & 0x7FFFFFFF) % fTable.length;
      InstanceReference   previous  = null;
      
      for ( InstanceReference reference = fTable[index]; reference != null; reference = reference.fNext ) {
        // Matches by identity, not equals, so the exact reference is found even though its
        // referent is already null.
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
     * Searches only the bucket the identity hash selects; a cleared reference's get returns null
     * and so never matches a live object.
     */
    private boolean contains( Object instance, int hashcode ) {
      for ( InstanceReference reference = fTable[ (hashcode & 0x7FFFFFFF) % fTable.length ]; reference != null; reference = reference.fNext )
        if ( reference.get() == instance ) return true;
      
      return false;
    }
    
    
    private void rehash() {
      // Doubling plus one keeps the length odd: 95, 191, 383 and so on.
      InstanceReference[] newTable = new InstanceReference[ (fTable.length * 2) + 1 ];
      
      for ( int i = 0; i < fTable.length; i++ ) {
        for ( InstanceReference reference = fTable[i], nextReference = null; reference != null; reference = nextReference ) {
          nextReference = reference.fNext;
          // Uses the stored hash, so references whose referent is already cleared are still
          // relinked into the bucket remove will look in.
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
     * Number of references linked into fTable, cleared or not; add raises it, remove lowers it,
     * and it is the value published to the counters.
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

  
  
  /** <P> Weak reference to an instance tracked in an InstanceSet.
   *      It knows its owning InstanceSet, so that when it is taken from
   *      the ReferenceQueue it can be removed directly from that set
   *      instead of searching all the InstanceSets.
   * </P> 
   */
  private static final class InstanceReference extends WeakReference {
    
    /**
     * The identity hash is stored because once the referent is cleared get returns null and the
     * hash could no longer be recomputed for remove.
     */
    public InstanceReference( Object instance, int hashCode, InstanceSet instanceSet, ReferenceQueue referenceQueue ) {
      super( instance, referenceQueue );
      fInstanceSet = instanceSet;
      fHashCode    = hashCode;
    }
    
    
    /**
     * Equal when both references are one object or their referents are one object; two cleared
     * references both hold null and so compare equal.
     */
    public boolean equals( Object o ) {
      if ( this == o ) return true;
      if ( !(o instanceof InstanceReference) ) return false;
      
      Object t = this.get();
      Object u = ((InstanceReference)o).get();
      
      return t == u;
    }
    
    
    public int hashCode() {
      return fHashCode;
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
     * The heartbeat only enqueues an item; draining the queue and updating counters happen when
     * the shared async queue runs it.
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
    // Calls the update directly instead of through the heartbeat and async queue, so a test sees
    // its effect as soon as the call returns.
    updateInstanceCounts( agent );
  }
 }
