/*
 * Extends ConcurrentThreadLocalHashMap with a periodic sweep that passes each object polled from
 * fWeakReferenceQueue to remove. startStaleCheck installs a WaitAndExecuteBehavior on a heartbeat.
 * Each time that behavior fires, it calls removeStaleKeys while holding fBehaviorKillLock. The
 * same lock guards replacing the behavior, so a sweep never runs while the schedule is being
 * swapped.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;

import java.lang.ref.ReferenceQueue;
import java.util.Date;

public class AConcurrentWeakBehaviorThreadLocalHashMap<K,V> extends ConcurrentThreadLocalHashMap<K,V> {

  private volatile long fStaleCheckFrequency;
  private volatile IntervalHeartbeat fHeartbeat;  
  protected static Module kModule = new Module("AConcurrentWeakBehaviorThreadLocalHashMap");
  /**
   * Both constructors create the queue. Being transient, it is not written when the map is
   * serialized.
   */
  protected transient volatile ReferenceQueue<Object> fWeakReferenceQueue;
  private volatile WaitAndExecuteBehavior fStaleCheckBehavior;
  private final Object fBehaviorKillLock = new Object();
  
	private static final long serialVersionUID = 1L;
	
  public AConcurrentWeakBehaviorThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback, boolean useThreadLocal, long staleCheckFrequency){
    // Defaults are an initial size of 750, a thread-local size of 75, a load factor of 0.75 and 8
    // threads.
    this(beat, feedback, useThreadLocal, 750, 75, 0.75f, staleCheckFrequency, 8);
  }
  
  public AConcurrentWeakBehaviorThreadLocalHashMap(IntervalHeartbeat beat, IModuleFeedbackChannel feedback, boolean useThreadLocal, int initialSize, 
                                                   int threadLocalSize, float loadFactor, long staleCheckFrequency, int numThreads){
    // The single useThreadLocal flag is passed for both of the superclass's boolean parameters.
    super(feedback, useThreadLocal, useThreadLocal, initialSize, threadLocalSize, loadFactor, numThreads);
    fWeakReferenceQueue = new ReferenceQueue<Object>();
    // With a null heartbeat, no sweep is scheduled. A caller can start one later with
    // startStaleCheck or call removeStaleKeys directly.
    if (beat != null){
      startStaleCheck(beat, staleCheckFrequency);
    }
  }

  public AConcurrentWeakBehaviorThreadLocalHashMap(){
    fWeakReferenceQueue = new ReferenceQueue<Object>();
  }

  public void startStaleCheck(IntervalHeartbeat heartbeat, final long staleCheckFrequency) {
    synchronized (fBehaviorKillLock) {
      // The earlier behavior is killed first, so a repeated call replaces the old schedule instead
      // of adding a second one.
      if (fStaleCheckBehavior != null){
        fStaleCheckBehavior.kill();
      }
      fHeartbeat = heartbeat;
      fStaleCheckFrequency = staleCheckFrequency;
      
      fStaleCheckBehavior = new WaitAndExecuteBehavior(fHeartbeat, fStaleCheckFrequency, "concurrentMapStaleCheck"){
        @Override
        protected boolean execute() {
          synchronized (AConcurrentWeakBehaviorThreadLocalHashMap.this.fBehaviorKillLock) {
            AConcurrentWeakBehaviorThreadLocalHashMap.this.removeStaleKeys();
          }
          return false;
        }
      };
    }
  }
  
  public void removeStaleKeys(){
    // The trace flag is read once, so size() and the remove counting are only done when tracing is
    // on.
    boolean isTraceEnabled = getFeedback().isTraceEnabled(kModule);
    int initialSize = 0;
    if (isTraceEnabled)
      initialSize = size();
    if (isTraceEnabled) getFeedback().trace(kModule, "Starting check for stale keys at " + new Date() + " on a map size of " + initialSize);
    Object obj;
    int removeCount = 0;
    // poll never blocks, so the loop ends as soon as the queue is empty.
    while ((obj = fWeakReferenceQueue.poll()) != null) {
      remove(obj);
      if (isTraceEnabled) removeCount++;
    }
    if (isTraceEnabled) getFeedback().trace(kModule, "End check for stale keys at " + new Date() + ": map size = " + size());
    if (isTraceEnabled && removeCount > 0) getFeedback().trace(kModule, "Check for stale keys: initial size = " + initialSize + ", removed = " + removeCount + ", size = " + size());
  }

  /**
   * onGet and onPut are empty overrides, so gets and puts trigger no stale-key work here.
   */
  @Override
  protected void onGet(){
  }

  @Override
  protected void onPut(){
  }
}
