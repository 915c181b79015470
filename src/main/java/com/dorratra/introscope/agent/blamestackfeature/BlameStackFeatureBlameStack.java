/*
 * Keeps a per-thread stack of component entries and tells a list of pluggable features about every
 * push and pop. Entry objects are preallocated and reused: push initialises the slot at nextIndex,
 * and pop notifies features before resetting that slot. All stack state is guarded by the private
 * lock object, and push requires the caller to already hold it. Features call makeAndSendSnapshot
 * to turn the current entries, plus an optional popped entry, into a nested
 * TransactionComponentData chain for the event receiver. Boundary, backend and map-component
 * methods of IBlameStack do nothing here or return fixed empty, false or null values.
 */
package com.dorratra.introscope.agent.blamestackfeature;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.wilyassert.Assertion;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BlameStackFeatureBlameStack implements IBlameStack {
  /**
   * The single monitor for stackEntries and nextIndex; Java monitors are reentrant, so
   * synchronized helpers can be called from inside other locked methods.
   */
  private Object lock = new Object();
  /**
   * Slots from 0 to nextIndex-1 are live and slot 0 is the root; slots above that are reset, spare
   * entries ready for reuse.
   */
  private BlameStackFeatureStackEntry[] stackEntries;
  /**
   * Number of live entries and also the index of the next free slot; 0 means the stack is empty.
   */
  private int nextIndex;
  /**
   * Empty component element array to just have one.
   */
  private static final TransactionComponentData[] NoComponentDataArray =
      new TransactionComponentData[0];

  /**
   * The thread that created this stack.
   */
  private WeakReference /* <Thread> */ thread;

  /**
   * Filled in list order by the constructor, with featuresSize counting how many were created.
   */
  protected IBlameStackFeature[] features;

  protected int featuresSize = 0;


  /**
   * Destination for snapshots built by makeAndSendSnapshot.
   */
  private IEventReceiver eventReceiver;

  public BlameStackFeatureBlameStack(List /* <IBlameStackFeatureFactory> */ featureFactories) {
    this(featureFactories, AgentEventReceiver.INSTANCE);
  }

  public BlameStackFeatureBlameStack(List featureFactories, IEventReceiver eventReceiver) {
    super();

    this.eventReceiver = eventReceiver;

    // Each factory's newFeature receives this stack before the entry array below has been created.
    features = new IBlameStackFeature[featureFactories.size()];

    Iterator /*<IBlameStackFeatureFactory>*/ atFeatureFactory = featureFactories.iterator();
    while (atFeatureFactory.hasNext()) {
      IBlameStackFeatureFactory featureFactory = (IBlameStackFeatureFactory) atFeatureFactory.next();
      features[featuresSize++] = featureFactory.newFeature(this);
    }

    // Starts with 10 reusable entries; newStackEntryResizingIfNecessary doubles the array when it
    // is full.
    stackEntries = new BlameStackFeatureStackEntry[10];
    for (int i = 0; i < stackEntries.length; i++) {
      stackEntries[i] = new BlameStackFeatureStackEntry();
    }

    this.nextIndex = 0;
    // Weakly held, so the stack does not keep a finished thread reachable.
    thread = new WeakReference/*<Thread>*/(Thread.currentThread());
  }

  public Object getLock() {
    return lock;
  }

  public void IBlameStack_addComponent(String component) {
    synchronized (getLock()) {
      push(component);
    }
  }

  public void IBlameStack_addComponent(String component, String paramName, String paramValue) {
    synchronized (getLock()) {
      BlameStackFeatureStackEntry newStackEntry = push(component);
      newStackEntry.decorate(paramName, paramValue);
    }
  }

  public void IBlameStack_addComponent(String component, IComponentParameterCallback callback) {
    synchronized (getLock()) {
      BlameStackFeatureStackEntry newStackEntry = push(component);
      newStackEntry.decorate(callback);
    }
  }

  /**
   * Adds the parameter to the top entry only. On an empty stack it is silently ignored.
   */
  public void IBlameStack_addExtraParameter(String paramName, String paramValue) {
    synchronized (getLock()) {
      BlameStackFeatureStackEntry top = peek();
      if (top == null) {
        return;
      }
      top.decorate(paramName, paramValue);
    }
  }

  /**
   * Callers must hold the lock; returns null when the stack is empty.
   */
  protected BlameStackFeatureStackEntry peek() {
    if (nextIndex == 0) {
      return null;
    }
    return stackEntries[nextIndex - 1];
  }

  /**
   * The component name is not checked: the top entry is popped whatever it is.
   */
  public void IBlameStack_removeComponent(String component) {
    synchronized (getLock()) {
      pop();
    }
  }

  /**
   * Callers must hold the lock. Popping an empty stack leaves nextIndex at 0.
   */
  protected void pop() {
    if (!IBlameStack_isEmpty()) {
      nextIndex--;
    }
    if (nextIndex < 0) {
      AgentShim.handleError("nextIndex < 0 on thread " + Thread.currentThread().getName(), null);
      IBlameStack_tearDown();
      return;
    }

    BlameStackFeatureStackEntry poppedEntry = stackEntries[nextIndex];
    BlameStackFeatureStackEntry newTopEntry;
    if (IBlameStack_isEmpty()) {
      newTopEntry = null;
    } else {
      newTopEntry = stackEntries[nextIndex-1];
    }

    // Features see the popped entry while it still holds its component, start time and parameters,
    // because reset only runs after they return.
    for (int atFeature = 0; atFeature < featuresSize; atFeature++) {
      IBlameStackFeature feature = features[atFeature];
      feature.onAfterPop(poppedEntry, newTopEntry);
    }

    stackEntries[nextIndex].reset();
  }

  /**
   * Always returns the shared empty snapshot; this stack delivers snapshots through
   * makeAndSendSnapshot instead.
   */
  public BlameStackSnapshot IBlameStack_getSnapshot(String component) {
    return BlameStackSnapshot.kEmptyBlameStackSnapshot;
  }

  /**
   * Lists only the live entries, and reads them without taking the lock.
   */
  public String toString() {
    return Arrays.asList(stackEntries).subList(0, nextIndex).toString();
  }

  public boolean IBlameStack_isEmpty() {
    synchronized (getLock()) {
      return nextIndex == 0;
    }
  }

  public void IBlameStack_tearDown() {
    synchronized (getLock()) {
      if (this.features != null) {
        for (int atFeature = 0; atFeature < featuresSize; atFeature++) {
          IBlameStackFeature feature = features[atFeature];
          feature.tearDown();
        }
      }

      this.nextIndex = 0;
    }

  }

  public void setEndBoundary(String component) {
  }

  public void setFrontBoundary(String component) {
  }

  public boolean hasFrontBoundary() {
    return false;
  }

  public boolean noteBoundaryError() {
    return false;
  }

  /**
   * Builds the chain innermost first. With live entries A(0), B(1), C(2) and popped entry P, P is
   * built first, then C wrapping P, then B wrapping C, and last A with the root parameters
   * wrapping B, so the result is A→B→C→P. If only P remains because the stack is empty, P itself
   * becomes the root and gets the root parameters.
   */
  public void makeAndSendSnapshot(BlameStackFeatureStackEntry poppedEntry,
                                  Map /*<String,String>*/ headerParams) {
    if (IBlameStack_isEmpty() && poppedEntry == null) {
      // The stack is completely empty, skip out
      return;
    }
    // Nothing is sent if the creating thread has been collected, or if its thread group is null.
    if (thread == null || thread.get() == null || ((Thread) thread.get()).getThreadGroup() == null) {
      return;
    }

    // Copies headerParams so the root entry's callbacks write into this copy and leave the
    // caller's map unchanged.
    HashMap/*<String,String>*/ rootParams = new HashMap(headerParams);
    String threadName = InvocationData.limitSize(((Thread) thread.get()).getName());
    if (threadName != null) {
      rootParams.put("Thread Name", threadName);
    }
    String threadGroupName = InvocationData.limitSize(((Thread) thread.get())
        .getThreadGroup().getName());
    if (threadGroupName != null) {
      rootParams.put("Thread Group Name",
                     threadGroupName);
    }

    // One timestamp is shared by every entry, so each duration is measured to the same instant.
    long nowRoughly = MasterClock.currentTimeMillis();

    // Going to do some linked list code to build up the nested linked
    // TransactionComponentData elements.
    TransactionComponentData snapshot = null;
    TransactionComponentData[] kids = NoComponentDataArray;

    synchronized (getLock()) {
      if (poppedEntry != null) {
        TransactionComponentData data;
        // nextIndex is 0 only when the popped entry was the last one, and then it is the root.
        if (nextIndex == 0) {
          // Add root params
          data = poppedEntry.createComponentEventData(nowRoughly, rootParams, kids);
        } else {
          data = poppedEntry.createComponentEventData(nowRoughly, null, kids);
        }
        kids = new TransactionComponentData[] {data};
        snapshot = data;
      }

      // The loop stops above index 0, because the root entry is built separately below with
      // rootParams.
      for (int i = nextIndex - 1; i > 0; i--) {
        BlameStackFeatureStackEntry entry = stackEntries[i];
        TransactionComponentData data =
            entry.createComponentEventData(nowRoughly, null, kids);
        kids = new TransactionComponentData[] {data};
      }

      if (nextIndex != 0) {
        // go from first to last because the "first" is really the last in
        // the TransactionComponentData chain.
        TransactionComponentData data =
            getEarliestStackEntry().createComponentEventData(nowRoughly,
                                                             rootParams,
                                                             kids);
        snapshot = data;
      }
    }

    if (snapshot != null) {
      eventReceiver.receiveSnapshot(snapshot);
    }
  }

  /**
   * Slot 0 is the root. This read does not check the depth or take the lock.
   */
  private BlameStackFeatureStackEntry getEarliestStackEntry() {
    return stackEntries[0];
  }

  public String getHeadComponentName() {
    return getEarliestStackEntry().getComponent();
  }

  /**
   * The caller must hold the lock; the assertion checks this.
   */
  protected BlameStackFeatureStackEntry push(String component) {
    Assertion.wilyAssert(Thread.holdsLock(getLock()));

    BlameStackFeatureStackEntry newStackEntry =
        newStackEntryResizingIfNecessary(component);

    // When the stack is empty before this push, every feature is reset first so that no state
    // carries over from the previous transaction.
    boolean reset = IBlameStack_isEmpty();

    for (int atFeature = 0; atFeature < featuresSize; atFeature++) {
      IBlameStackFeature feature = features[atFeature];
      if (reset) {
        feature.reset();
      }
      feature.onBeforePush(newStackEntry);
    }

    // nextIndex is raised only after onBeforePush, so features run while the new entry is not yet
    // counted on the stack.
    nextIndex++;

    return newStackEntry;
  }

  /**
   * On a full stack, for example 10 entries, the array grows to 20; the existing entries are kept
   * in place and slots 10 to 19 get fresh entries.
   */
  private BlameStackFeatureStackEntry newStackEntryResizingIfNecessary(String component) {
    if (nextIndex == stackEntries.length) {
      // Resizing
      BlameStackFeatureStackEntry[] newStackEntries =
          new BlameStackFeatureStackEntry[stackEntries.length * 2];
      System.arraycopy(stackEntries, 0, newStackEntries, 0, stackEntries.length);
      for (int i = nextIndex; i < newStackEntries.length; i++) {
        newStackEntries[i] = new BlameStackFeatureStackEntry();
      }
      this.stackEntries = newStackEntries;
    }

    BlameStackFeatureStackEntry newStackEntry = stackEntries[nextIndex];
    newStackEntry.init(component);

    return newStackEntry;
  }

  /**
   * Index of the top entry, which is one less than the count; -1 when the stack is empty.
   */
  protected int getStackDepth() {
    synchronized (getLock()) {
      return nextIndex - 1;
    }
  }

  public String getBoundaryComponent() {
    return null;
  }

  /**
   * Logs entries from the top of the stack down to the root.
   */
  public void dump() {
    synchronized (getLock()) {
      try {
        if (thread != null && thread.get() != null) {
          AgentShim.getAgent().IAgent_getModuleFeedback().debug("Dumping stack for " + ((Thread) thread.get()).getName());
        }
        for (int i = nextIndex - 1; i >= 0; i--) {
          stackEntries[i].dump();
        }
      } catch (AgentNotAvailableException e) {
        AgentShim.handleError("The unthinkable has happened", e);
      }
    }
  }

  public String[] getDefaultBackendData() {
    return null;
  }

  public void setDefaultBackendComponent(String componentToReplace, String backendComponent) {
  }

  public BlameStackSnapshot getDefaultBackendSnapshot() {
    return BlameStackSnapshot.kEmptyBlameStackSnapshot;
  }

  /**
   * Returns null for any index outside the live range.
   */
  protected String getComponentAt(int i) {
    synchronized (getLock()) {
      if (i < 0 || i >= nextIndex) {
        return null;
      }
      return stackEntries[i].getComponent();
    }
  }

  /**
   * Decorates the root entry and does nothing when the stack is empty.
   */
  public void addRootParameter(String key, String value) {
    synchronized (getLock()) {
      if (!IBlameStack_isEmpty()) {
        BlameStackFeatureStackEntry root = stackEntries[0];
        if (root != null) {
          root.decorate(key, value);
        }
      }
    }
  }


  public void endBoundaryPopped(String componentName) {

  }

  public void frontBoundaryPopped(String componentName) {

  }
  
  public void addMapComponent(IStackType stackType, String mapComponentName) {
    
  }
  
  public void removeMapComponent(IStackType stackType, String mapComponentName) {
	    
  }

  public boolean getHeadFilteringStatus() {
    return false;
  }
  
public boolean shouldCurrentTraceBePropagated() {
    
    return false;
  }

/* (non-Javadoc)
 * @see com.dorratra.introscope.agent.blame.IBlameStack#addMapComponent(com.dorratra.introscope.agent.blame.IStackType, java.lang.String, java.lang.String, java.lang.String)
 */
public void addMapComponent(IStackType stackType, String mapComponentName,
		String key, String value) {
	
}

/* (non-Javadoc)
 * @see com.dorratra.introscope.agent.blame.IBlameStack#addMapComponent(com.dorratra.introscope.agent.blame.IStackType, java.lang.String, java.util.HashMap)
 */
public void addMapComponent(IStackType stackType, String mapComponentName,
		HashMap extraParams) {
	
}

/* (non-Javadoc)
 * @see com.dorratra.introscope.agent.blame.IBlameStack#popMapComponent(com.dorratra.introscope.agent.blame.IStackType, java.lang.String)
 */
public void popMapComponent(IStackType stackType, String mapComponentName) {
	
}

}
