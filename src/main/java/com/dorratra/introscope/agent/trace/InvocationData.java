/*
 * Holds the per-call state of one instrumented method invocation: the receiver, typed parameter
 * and return slots, any thrown exception, lazily captured timings, and per-tracer counters, names
 * and flags. IMethodTracer_startTrace reads the cache provider from the static factory and takes
 * the thread-local flags from its current cache; unless a trace is already running there, it
 * allocates one tracer per eligible factory and starts them in index order.
 * IMethodTracer_finishTrace finishes and releases those tracers in reverse order and then runs the
 * end-of-trace callback, which undoes reentrancy bookkeeping. Many accessors delegate to fCache,
 * which startTrace assigns, or to fTes, which initializeForTransactionElements or setEmergencyMode
 * assigns, so those calls need that setup first.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.sustainability.ISustainabilityServiceTrace;
import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProviderFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.parameter.Parameter;
import com.dorratra.introscope.agent.trace.parameter.ParameterAllocator;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.LoaderContext;
import com.dorratra.introscope.agent.transactiontrace.CrossCorrelationStringParameterProvider;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.util.adt.IdentityHashSet;
import com.dorratra.util.adt.LazyMap;
import com.dorratra.util.adt.TwoObjectIdentityHashSet;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class InvocationData implements IComponentParameterCallback,
  IParameterizedMethodTracer, IStackElement {

  // Optimize our maps when we are storing this many items:
  private static final int kBigParameterMap = 16;
  /**
   * Initial capacity of the fDataStorage HashMap when no frontend tracer has been flagged; the
   * larger capacity of 16 above is used instead when setContainsFrontendTracer(true) ran before
   * the first put.
   */
  private static final int kSmallParameterMap = 2;
  /**
   * Both callback instances hold no state, so one shared object of each kind serves every
   * invocation; markStartTransaction swaps an invocation from the first to the second.
   */
  private static final ICallbackOnEndTrace kCallbackOnEndTrace = new ExecuteOnEndTrace();
  private static final ICallbackOnEndTrace kCallbackOnEndTransaction = new ExecuteOnEndTransactionTrace();
  /**
   * Volatile so that a provider factory installed through setCacheHelper on one thread is seen by
   * later startTrace calls on other threads; each startTrace reads it afresh, so an invocation
   * already started keeps the provider it fetched.
   */
  private static volatile ITransactionCacheProviderFactory fFactory = new TransactionCacheProviderFactory();
  
  /**
   * Default end-of-trace behaviour: only removes the reentrancy keys this invocation recorded at
   * start.
   */
  public static final class ExecuteOnEndTrace implements ICallbackOnEndTrace {

	public final void executeOnEndTransaction(InvocationData data, InvocationDataThreadLocal dataInfo) {
		data.cleanupReentrancyTracking(dataInfo);
	}

	/**
	 * Left empty; finishTrace calls only executeOnEndTransaction.
	 */
	public void executeOnFinally(InvocationData data, InvocationDataThreadLocal dataInfo) {
		
	}

  };
  
  /**
   * End-of-trace behaviour for an invocation marked as starting a transaction: besides the
   * reentrancy cleanup it discards cross-process correlation data.
   */
  public static final class ExecuteOnEndTransactionTrace implements ICallbackOnEndTrace {

	public final void executeOnEndTransaction(InvocationData data, InvocationDataThreadLocal dataInfo) {
		data.cleanupReentrancyTracking(dataInfo);
		// When this invocation holds its own shared cross-process data (set by setAppMapParent or
		// ensureCrossProcessCache) only that object is cleared; otherwise the admin is asked to
		// invalidate its cache instead.
		SharedCrossProcessData cache = data.getSharedCrossProcessData();
		if(cache != null) {
			cache.clear();
		} else {
			CrossProcessCorrelationAdmin.invalidateCrossProcessDataCache();
		}
	}

	public void executeOnFinally(InvocationData data, InvocationDataThreadLocal dataInfo) {
		
	}

  }

  /**
   * Chosen per invocation; finishTrace calls it after all tracers are released.
   */
  private ICallbackOnEndTrace actualCallbackOnEndTrace = kCallbackOnEndTrace;
 



/**
 * One instance is obtained from the current transaction cache by both startTrace and finishTrace.
 * The reentrant flag is set while tracers run, so any instrumented call made from tracer code on
 * that path returns at once instead of tracing itself; the two sets hold the reentrancy keys of
 * invocations currently being traced.
 */
public static class InvocationDataThreadLocal {
	boolean reentrant;
	IdentityHashSet instanceSet;
	TwoObjectIdentityHashSet methodSet;
}
 
  /**
   * Final source of the agent, the probe identification used in every error message, and the
   * tracer factory array whose indexes match fTracers.
   */
  private final ProbeInformation fProbeInformation;
  private Object fInvocationObject;
  private Parameter[] fInvocationParameterList;
  private Parameter fInvocationReturnValue;
  /**
   * Set by IParameterizedMethodTracer_setThrownException; a non-null value makes
   * IComponentParameterCallback_addParameters add an Exception entry.
   */
  private Throwable fInvocationThrownException;
  /**
   * All three wall-clock fields use -1 to mean not captured yet; the getters capture or compute on
   * first call and then return the cached value.
   */
  private long fWallClockStartTime;
  private long fWallClockFinishTime;
  private long fWallClockElapsedTime;

  /**
   * Nanosecond and CPU times, kept in a separate object so an invocation that never asks for them
   * does not carry these six fields.
   */
  static class SpecialTimes {
	long fWallClockStartTimeNanos;
	long fWallClockFinishTimeNanos;
	long fCPUStartTime;
	long fCPUFinishTime;
	long fCPUStartTimeNanos;
	long fCPUFinishTimeNanos;
  }

  /**
   * Stays null until initializeForSpecialTimes, which every nanosecond or CPU accessor calls on
   * first use.
   */
  private SpecialTimes st;
  
  /**
   * Only the first counter offered through storeConcurrentInovocationCounter is kept.
   */
  private IIntegerFluctuatingCounterDataAccumulator fCounter;
  /**
   * Both arrays are indexed by tracer index and created on first write with length
   * fTracers.length.
   */
  private IIntegerFluctuatingCounterDataAccumulator[] fCounters;
  private String[] fComponentNames;
  /**
   * Created by the first put; the socket cursor set is stored here under fAppMapSocketKey.
   */
  private Map fDataStorage;
  private Object fSyncStorage;
  private String fComponentName;
  private String fOrigComponentName;
  private Object fPartialSocketFormattedName;
  private boolean fIsSocketRequired;
  private boolean fHasSocketResource;
  /**
   * Per tracer index; an unset entry or an unallocated array reads as 0.
   */
  private int[] fAppMapTransactionalState;
  private ArrayList fParameterCallback;
  /**
   * Filled by the first getStack call that gets a non-null stack and reused afterwards.
   */
  private IBlameStack fStack = null;
  /**
   * -1 means no sampling tracer chosen; setSamplingTracer accepts only the first index.
   */
  private int fSamplingTracer = -1;

  /**
   * True when the probed method is a constructor; the reentrancy key then uses the class name even
   * though a receiver object exists.
   */
  private boolean fIsCtorMethodTraced;
  /**
   * Each holds the result of adding the reentrancy key at start; cleanup removes a key only when
   * its flag is true, and shouldRunTracer lets instance or method-name level factories run only
   * when the flag is true.
   */
  private boolean fShouldTrackInstance;
  private boolean fShouldTrackMethodName;

  /**
   * Parallel to the probe's tracer factory array: slot i holds the tracer from factory i, or null
   * when that factory was skipped or its allocation failed. Null until startTrace gets past the
   * reentrancy check.
   */
  private ITracer[] fTracers;
  // Max message size, in characters
  public static final int kMaximumAllowableMessageSize = 4096;

  /**
   * Values returned by getTransactionStatus for a tracer index: transaction started, only blame
   * started, or neither.
   */
  public static final int kStartedTransaction = 2;
  public static final int kStartedBlame = 1;
  public static final int kNone = 0;
  
  private ISustainabilityServiceTrace sustainabilityTrace;

  /**
   * Assigned at most once by setParent, and only before the transaction is marked started.
   */
  private volatile IStackElement fParent;

  /**
   * Assigned by IMethodTracer_startTrace; every method that goes through fCache.getCurrentCache()
   * requires startTrace to have run on this object first.
   */
  private ITransactionCacheProvider fCache;

  private volatile boolean fIsStalled;

  private volatile boolean fNotTop;
  
  /**
   * Key under which addAppMapSocketCursor stores its cursor set in fDataStorage.
   */
  private static final String fAppMapSocketKey = "appMapSocketKey";

  // set once a socket cursor has been added, so lookups can be skipped before that
  private boolean fHasSockets;
  /**
   * Set the first time getAppMapSocketCursorsForMetricUpdate hands out an iterator, so later calls
   * return null.
   */
  private boolean fHasUpdatedSocketMetrics;

  /**
   * Read only when put creates fDataStorage, to pick its initial capacity.
   */
  private volatile boolean fContainsFrontendTracer;

  /**
   * The agent is later taken from the probe information rather than kept here.
   */
  InvocationData(IAgent agent, ProbeInformation probeInformation,
    Object invocationObject, boolean canBeRecycled) {
    super();

    fProbeInformation = probeInformation;
    fInvocationObject = invocationObject;
    // The constructor flag is only needed for reentrancy keys, so the method name is read only
    // when one of the two reentrancy modes is on.
    if (fProbeInformation.needsInstanceReentrancy()
      || fProbeInformation.needsMethodNameReentrancy()) {
      String methodName = fProbeInformation.getProbeIdentification()
        .getProbeMethodName();
      fIsCtorMethodTraced = methodName.equals("<init>");
    }

    // -1 marks each time as not captured, which the lazy getters test for.
    fWallClockStartTime = -1;
    fWallClockFinishTime = -1;
    fWallClockElapsedTime = -1;
    st = null;
    fParameterCallback = null;

    fComponentName = null;
    fSyncStorage = null;
  

  }

  private IAgent getAgent() {
    return fProbeInformation.getAgent();
  }

  private IStringLocalizer getStringLocalizer() {
    return getAgent().IAgent_getStringLocalizer();

  }

  private IModuleFeedbackChannel getModuleFeedback() {
    return getAgent().IAgent_getModuleFeedback();

  }

  public final ProbeInformation getProbeInformation() {
    return fProbeInformation;
  }

  private final String getProbeClassName() {
    return getProbeInformation().getProbeIdentification().getProbeClassName();
  }

  private final String getRuntimeFullClassName() {
    return getProbeInformation().getProbeIdentification()
      .getRuntimeFullClassName();
  }

  private final String getProbeMethodName() {
    return getProbeInformation().getProbeIdentification().getProbeMethodName();
  }

  private final String getProbeMethodDescriptor() {
    return getProbeInformation().getProbeIdentification()
      .getProbeMethodDescriptor();
  }

  // get invocation object
  public final Object getInvocationObject() {
    return fInvocationObject;
  }

  public final boolean hasInvocationParametersAvailable() {
    return fInvocationParameterList != null;
  }

  public final int getInvocationParameterCount() {
    return (fInvocationParameterList == null) ? 0
      : fInvocationParameterList.length;
  }

  /**
   * Assumes allocateSpaceForParameters has run and index is within range; no null or bounds check
   * is made here.
   */
  public final Object getInvocationParameterAsObject(int index) {
    return fInvocationParameterList[index].toObject();
  }

  public final boolean hasMethodResultAvailable() {
    return fInvocationReturnValue != null;

  }

  // get invocation result as toObject
  public final Object getInvocationReturnValueAsObject() {
    // Assumes the return slot was allocated by allocateSpaceForParameters; check
    // hasMethodResultAvailable first.
    return fInvocationReturnValue.toObject();
  }

  /**
   * @return true if invocation threw a throwable that entered our tracers
   */
  public final boolean hasInvocationThrownException() {
    return getInvocationThrownException() != null;
  }

  public final Throwable getInvocationThrownException() {
    return fInvocationThrownException;
  }

  /**
   * The text is run through MessageFormat with the invocation's parameters as arguments; if
   * formatting fails the unchanged text comes back.
   */
  public final String formatWithParameters(String original) {
    // format with any parameters
    // NOTE: proper handling of single quote within {} depends upon MessageFormat
    original = safeFormat(original);
    return original;
  }

  /**
   * MessageFormat replaces each placeholder {n} with the text it makes of the n-th Parameter
   * object; for example "Query {0}" with one parameter yields "Query " followed by that
   * parameter's text. Any failure other than ThreadDeath is reported through module feedback and
   * the original string is returned. ThreadDeath is rethrown so a thread being stopped is not
   * swallowed.
   */
  private final String safeFormat(String original) {
    try {
      // With no parameters or null text no formatting is attempted, so braces and single quotes in
      // the text stay exactly as written.
      if (fInvocationParameterList != null && fInvocationParameterList.length > 0
        && original != null) {
        original = MessageFormat.format(original, fInvocationParameterList);
      }
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      getModuleFeedback()
        .error(
          getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
            "Agent_Tracer_Factory_Formatting_Name_Error_Message", original,
            getProbeClassName(), getProbeMethodName(), getProbeMethodDescriptor()));
      getModuleFeedback().verbose(t);
    }
    return original;
  }

  /**
   * Callbacks are appended in call order and invoked in that order by
   * IComponentParameterCallback_addParameters, addParameterCallbacks and getParameterCallbacks;
   * registering the same callback twice makes it run twice.
   */
  public final void setParameterCallback(
    IInvocationDataParameterCallback parameterCallback) {
    // lazily instantiate the callback list
    if (fParameterCallback == null) {
      fParameterCallback = new ArrayList(2); // won't have too many
    }
    fParameterCallback.add(parameterCallback);

  }
  
  /**
   * Returns false whatever callbacks have been registered.
   */
  public final boolean isParameterCallbackInitialized()
  {
     return false;
  }
  
  /**
   * This is the counterpart to the method setParameterCallback() and is the
   * actual call to the method that requested the callback
   */
  public final void IComponentParameterCallback_addParameters(Map parameters) {
	// These three fixed entries overwrite any existing values under the same keys in the caller's
	// map.
	parameters.put("Method", getProbeMethodName());
	parameters.put("Method Descriptor", getProbeMethodDescriptor());
	parameters.put("Class", getRuntimeFullClassName());
    // The entry reads "class name: message", for example "java.io.IOException: closed", or ends in
    // "null" when the message is null, and is cut to kMaximumAllowableMessageSize characters by
    // limitSize.
    if (hasInvocationThrownException()) {
    	try {
    		Throwable thrown = getInvocationThrownException();  		
      		parameters.put("Exception", limitSize("" + thrown.getClass().getName()+": " +
		   	   thrown.getMessage()));
        }
        catch (Exception e) {
          // A failure while reading the exception is only logged at verbose level; the three
          // entries already put stay in the map and the callbacks below still run.
          getAgent().IAgent_getModuleFeedback().verbose(
            getAgent().IAgent_getStringLocalizer().
            IStringLocalizer_getLocalizedString(
              "Agent_Transaction_Trace_Error_Accessing_Parameters"));
          getAgent().IAgent_getModuleFeedback().verbose(e);
        }
    }
    // now give our callbacks any parameters they wanted:
    if(fParameterCallback != null) 
    {
      // The size is read once, so a callback registered while the loop runs is not called in this
      // pass.
      int szParams = fParameterCallback.size();
      for (int i = 0; i < szParams; i++) {
        IInvocationDataParameterCallback callback = (IInvocationDataParameterCallback) fParameterCallback
          .get(i);
        callback.IInvocationDataParameterCallback_addParameters(this,
          parameters);
      }
    }

  }

  /**
   * Only the first call records the clock; later calls return that same value, so calling it again
   * cannot move the start.
   */
  public final long storeWallClockStartTime() {
    if (fWallClockStartTime < 0) {
      fWallClockStartTime = MasterClock.currentTimeMillis();
    }
    return fWallClockStartTime;
  }

  public final long getWallClockStartTime() {
    Assertion.wilyAssert(false); // not used
    return fWallClockStartTime;

  }

  /**
   * The first call, not the real end of the method, fixes the finish time, so calling this early
   * freezes an early finish.
   */
  public final long getWallClockFinishTime() {
    if (fWallClockFinishTime < 0) {
      fWallClockFinishTime = MasterClock.currentTimeMillis();
    }
    return fWallClockFinishTime;
  }

  /**
   * Computed once from finish minus start and cached; for example start 1000 and finish 1250 give
   * 250. If no start was ever stored, start is still -1 and the result is finish + 1.
   */
  public final long getWallClockElapsedTime() {
    if (fWallClockElapsedTime < 0) {
      fWallClockElapsedTime = getWallClockFinishTime()
        - getWallClockStartTime();
    }
    return fWallClockElapsedTime;
  }

  /**
   * The narrowing cast keeps only the low 32 bits, so elapsed times longer than Integer.MAX_VALUE
   * milliseconds (about 24.8 days) wrap.
   */
  public final int getWallClockElapsedTimeAsInt() {
    return (int) getWallClockElapsedTime();
  }
  
  /**
   * Each CPU and nanosecond accessor creates the SpecialTimes holder on first use; a getter called
   * before its setter therefore returns -1.
   */
  public final void setCPUStartTime(long startTime) {
	  if(st == null) {
		  initializeForSpecialTimes();
	  }
	    Assertion.wilyAssert(false); // not used
	    st.fCPUStartTime = startTime;
	  }

	  public final long getCPUStartTime() {
	    if(st == null) {
		  initializeForSpecialTimes();
	  }
	    return st.fCPUStartTime;

	  }

	  public final void setCPUFinishTime(long finishTime) {
		  if(st == null) {
			  initializeForSpecialTimes();
		  }
		    Assertion.wilyAssert(false); // not used
		    st.fCPUFinishTime = finishTime;
		  }

		  public final long getCPUFinishTime() {
		    if(st == null) {
			  initializeForSpecialTimes();
		  }
		    return st.fCPUFinishTime;
		  }

	 public final void setCPUStartTimeNanos(long startTime) {
		  if(st == null) {
			  initializeForSpecialTimes();
		  }
		    Assertion.wilyAssert(false); // not used
		    st.fCPUStartTimeNanos = startTime;
		  }

		  public final long getCPUStartTimeNanos() {
		    if(st == null) {
			  initializeForSpecialTimes();
		  }
		    return st.fCPUStartTimeNanos;

		  }

		  public final void setCPUFinishTimeNanos(long finishTime) {
			  if(st == null) {
				  initializeForSpecialTimes();
			  }
			    Assertion.wilyAssert(false); // not used
			    st.fCPUFinishTimeNanos = finishTime;
			  }

			  public final long getCPUFinishTimeNanos() {
			    if(st == null) {
				  initializeForSpecialTimes();
			  }
			    return st.fCPUFinishTimeNanos;
			  }

			  public final void setWallClockStartTimeNanos(long startTime) {
				  if(st == null) {
					  initializeForSpecialTimes();
				  }
				    Assertion.wilyAssert(false); // not used
				    st.fWallClockStartTimeNanos = startTime;
				  }

				  public final long getWallClockStartTimeNanos() {
				    if(st == null) {
					  initializeForSpecialTimes();
				  }
				    return st.fWallClockStartTimeNanos;

				  }

				  public final void setWallClockFinishTimeNanos(long finishTime) {
					  if(st == null) {
						  initializeForSpecialTimes();
					  }
					    Assertion.wilyAssert(false); // not used
					    st.fWallClockFinishTimeNanos = finishTime;
					  }

					  public final long getWallClockFinishTimeNanos() {
					    if(st == null) {
						  initializeForSpecialTimes();
					  }
					    return st.fWallClockFinishTimeNanos;
					  }

					  /**
					   * Not cached; when neither nanosecond time was set both are -1 and the
					   * difference is 0.
					   */
					  public final long getWallClockElapsedTimeNanos() {
				    return (getWallClockFinishTimeNanos() - getWallClockStartTimeNanos());

				  }

  /**
   * Returns true only for the call that stored the counter, so a caller can tell whether its
   * counter is the one kept; later offers are refused and return false.
   */
  public final boolean storeConcurrentInovocationCounter(
    IIntegerFluctuatingCounterDataAccumulator counter) {
    if (fCounter == null) {
      fCounter = counter;
      return true;
    }
    return false;
  }

  public final IIntegerFluctuatingCounterDataAccumulator retrieveConcurrentInvocationCounter() {
    return (fCounter);
  }

  /**
   * The map is created on the first put and its capacity depends on fContainsFrontendTracer at
   * that moment only; later changes to the flag do not resize it.
   */
  public final Object put(String name, Object value) {
    Assertion.wilyAssert(false); // Not used
    if (fDataStorage == null) {
      fDataStorage = new HashMap(fContainsFrontendTracer ? kBigParameterMap : kSmallParameterMap);
    }

    return fDataStorage.put(name, value);
  }

  /**
   * Returns null both when nothing was ever stored and when the name has no entry.
   */
  public final Object get(String name) {
    Assertion.wilyAssert(false); // Not used
    return fDataStorage == null ? null :
            fDataStorage.get(name);
  }

  /**
   * Opaque object kept for callers; nothing in this class reads it.
   */
  public final void setSyncStorage(Object storage) {
    fSyncStorage = storage;
  }

  public final Object getSyncStorage() {
    return fSyncStorage;
  }

  /**
   * Builds the reentrancy key for this call: the class name for a static call (null receiver) or a
   * constructor, otherwise the receiver object. Instance mode adds the key to the thread-local
   * identity set; method-name mode adds the pair of key and method name to the two-object set. The
   * add results become fShouldTrackInstance and fShouldTrackMethodName. Must run before
   * tl.reentrant is set so the sets reflect only real calls.
   */
  private void calculateReentrancyTracking(InvocationDataThreadLocal tl) {
    ProbeInformation pinfo = getProbeInformation();
    if (pinfo.needsInstanceReentrancy()) {
      ProbeIdentification pid = pinfo.getProbeIdentification();
      String className = pid.getProbeClassName();
      pid.getProbeMethodName();
      Object object = getInvocationObject();
      Object value = object == null ? className
        : fIsCtorMethodTraced ? className : object;

      Assertion.wilyAssert(false);

      Assertion.wilyAssert(false);
      // Sets are created on demand so threads whose probes never need reentrancy tracking carry
      // none.
      if (tl.instanceSet == null) {
        tl.instanceSet= new IdentityHashSet();
      }
      fShouldTrackInstance = tl.instanceSet.add(value);
    }
    // Method-name mode keys on the receiver and the method name together, so two different traced
    // methods on the same object are tracked separately.
    if (pinfo.needsMethodNameReentrancy()) {
      ProbeIdentification pid = pinfo.getProbeIdentification();
      String className = pid.getProbeClassName();
      String methodName = pid.getProbeMethodName();

      Object object = getInvocationObject();
      Object value = object == null ? className
        : fIsCtorMethodTraced ? className : object;

      Assertion.wilyAssert(false);

      Assertion.wilyAssert(false);
      if (tl.methodSet == null) {
        tl.methodSet = new TwoObjectIdentityHashSet();
      }
      fShouldTrackMethodName = tl.methodSet.add(value, methodName);

    }

  }

  /**
   * Removes exactly what calculateReentrancyTracking added, and only when the matching flag says
   * this invocation added it. The key is rebuilt from the current invocation object, so it matches
   * the start-time key only if IMethodTracer_setInvocationObject has not replaced the receiver in
   * between.
   */
  private void cleanupReentrancyTracking(InvocationDataThreadLocal tl) {
    ProbeInformation pinfo = getProbeInformation();
    if (pinfo.needsInstanceReentrancy()) {
      if (fShouldTrackInstance) {
        if (tl.instanceSet != null) {
          ProbeIdentification pid = pinfo.getProbeIdentification();
          String className = pid.getProbeClassName();
          Object object = getInvocationObject();
          Object value = object == null ? className
          : fIsCtorMethodTraced ? className : object;

          Assertion.wilyAssert(false);
          tl.instanceSet.remove(value);
        }
      }
    }
    if (pinfo.needsMethodNameReentrancy()) {
      if (fShouldTrackMethodName) {
        if (tl.methodSet != null) {
          ProbeIdentification pid = pinfo.getProbeIdentification();
          String className = pid.getProbeClassName();
          String methodName = pid.getProbeMethodName();
          Object object = getInvocationObject();
          Object value = object == null ? className
          : fIsCtorMethodTraced ? className : object;

          Assertion.wilyAssert(false);
          tl.methodSet.remove(value, methodName);
        }
      }
    }
  }

  private boolean shouldTrackInstance() {
    return fShouldTrackInstance;
  }

  private boolean shouldTrackMethodName() {
    return fShouldTrackMethodName;
  }

  /**
   * A shut-off factory never runs. Level kNone always runs; kInstance and kMethodName run only
   * when this invocation was the one that recorded its reentrancy key. Any other level reaches
   * wilyFail and then falls through to false.
   */
  private boolean shouldRunTracer(ITracerFactory tracerFactory) {
    if (!tracerFactory.ITracerFactory_isShutoff()) {

      ReentrancyLevel level = tracerFactory.ITracerFactory_getReentrancyLevel();
      if (level == ReentrancyLevel.kNone) {
        return true;
      } else if (level == ReentrancyLevel.kInstance) {
        return shouldTrackInstance();
      } else if (level == ReentrancyLevel.kMethodName) {
        return shouldTrackMethodName();
      } else {
        Assertion.wilyFail("unknown reentrancy level");
      }
    }
    return false;
  }

  /**
   * Fetches the provider and thread-local flags first, so fCache is set even when the method then
   * returns early. If a trace is already in progress for this cache, fTracers stays null, so the
   * later finishTrace has no tracers to finish.
   */
  public final void IMethodTracer_startTrace() {
    // Fetch the transactional cache provider:
    fCache = fFactory.getProvider();
    InvocationDataThreadLocal tl = fCache.getCurrentCache().getInvocationDataThreadLocal();
    if (tl.reentrant) {
    	return;
    }

    // Reentrancy keys are recorded before the reentrant flag is raised; the flags they produce
    // decide which factories pass shouldRunTracer below.
    calculateReentrancyTracking(tl);
    try {
      // While true, instrumented methods called from tracer code return at once from startTrace
      // and finishTrace instead of tracing themselves.
      tl.reentrant = true;
      ITracerFactory[] factories = getProbeInformation().getTracerFactories();
      int factoriesLength = factories.length;
      // Sized to every factory so tracer index i always matches factory i; that index is also what
      // tracers pass to setCounterAt, setComponentNameAt and the other per-index methods.
      fTracers = new ITracer[factoriesLength];

      int i;
      // All tracers are allocated before any is started; an allocation failure is reported and
      // leaves a null slot while the remaining factories still get their turn.
      for (i = 0; i < factoriesLength; i++) {
        if (shouldRunTracer(factories[i])) {
          try {
            fTracers[i] = factories[i].ITracerFactory_allocateTracer(i, this);
          } catch (ThreadDeath td) {
            throw td;
          } catch (Throwable t) {
            try {
              getAgent().IAgent_safeReportError(
                "Exception allocating method tracer for "
                  + getProbeClassName() + "." + getProbeMethodName(),
                t);
            } catch (ThreadDeath td) {
              throw td;
            } catch (Throwable t2) {
              // silently supress -- we tried our best, no more error should be
              // reported
            }
          }
        }
      }

      // Tracers start in ascending index order, each guarded on its own so one failing start does
      // not stop the rest.
      for (i = 0; i < factoriesLength; i++) {
        if (fTracers[i] != null) {
          try {
            fTracers[i].ITracer_startTrace(i, this);
          } catch (ThreadDeath td) {
            throw td;
          } catch (Throwable t) {
        	// The failure is printed to standard error as well as reported to the agent.
        	t.printStackTrace();
            try {
              getAgent()
                .IAgent_safeReportError(
                  "Exception starting method tracer actual trace for "
                    + getProbeClassName() + "." + getProbeMethodName(),
                  t);
            } catch (ThreadDeath td) {
              throw td;
            } catch (Throwable t2) {
              // silently supress -- we tried our best, no more error should be
              // reported
            }
          }
        }
      }

    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent().IAgent_safeReportError(
          "Exception starting method tracer for " + getProbeClassName()
            + "." + getProbeMethodName(), t);
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t2) {
        // silently supress -- we tried our best, no more error should be
        // reported
      }
    } finally {
      // Runs on every path past the reentrancy check: the flag is cleared so later calls on this
      // thread trace again, and the sustainability trace is told the start phase ended.
      tl.reentrant = false;
      try {
        if (sustainabilityTrace != null) {
          sustainabilityTrace.endStartTrace();
        }
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t2) {
        // silently supress -- we tried our best, no more error should be
        // reported
      }
    }
  }

  /**
   * The sustainability trace is told the end phase began before the reentrancy check, so a
   * suppressed nested finish still sends startEndTrace but, returning before the try, never sends
   * endEndTrace.
   */
  public final void IMethodTracer_finishTrace() {
    try {
      if (sustainabilityTrace != null) {
        sustainabilityTrace.startEndTrace();
      }
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t2) {
      // silently supress -- we tried our best, no more error should be reported
    }
    // Uses the provider assigned in startTrace; finishing an invocation that was never started
    // fails here with fCache null, outside the error handling below.
    InvocationDataThreadLocal tl = fCache.getCurrentCache().getInvocationDataThreadLocal();
    if (tl.reentrant) {
    	return;
    }

    // Order: finish every tracer, then release every tracer to its factory, then run the
    // end-of-trace callback to remove reentrancy keys and, for transaction starters, clear
    // cross-process data. When fTracers is null both loops are skipped but the callback still
    // runs; its cleanup removes nothing since the tracking flags were never set.
    try {
      tl.reentrant = true;
      if (fTracers != null) {
        int i;
        // Reverse order mirrors the start order, so the last tracer started finishes first; with
        // three tracers the order is 2, 1, 0.
        for (i = fTracers.length - 1; i >= 0; i--) {
          if (fTracers[i] != null) {
            try {
              fTracers[i].ITracer_finishTrace(i, this);
            } catch (ThreadDeath td) {
              throw td;

            } catch (Throwable t) {
          	  t.printStackTrace();
              try {
                getAgent()
                  .IAgent_safeReportError(
                    "Exception finishing method tracer for "
                      + getProbeClassName() + "."
                      + getProbeMethodName(),
                    t);
              } catch (ThreadDeath td) {
                throw td;
              } catch (Throwable t2) {
                // silently supress -- we tried our best, no more error should
                // be reported
              }
            }
          }

        }

        // Releasing happens only after all tracers finished, again in reverse, so no tracer is
        // returned to its factory while a later one still runs its finish.
        ITracerFactory[] factories = getProbeInformation()
          .getTracerFactories();
        for (i = fTracers.length - 1; i >= 0; i--) {
          if (fTracers[i] != null) {
            try {
              factories[i].ITracerFactory_releaseTracer(i, fTracers[i]);
            } catch (ThreadDeath td) {
              throw td;
            } catch (Throwable t) {
              try {
                getAgent()
                  .IAgent_safeReportError(
                    "Exception releasing method tracer for "
                      + getProbeClassName() + "."
                      + getProbeMethodName(),
                    t);
              } catch (ThreadDeath td) {
                throw td;
              } catch (Throwable t2) {
                // silently supress -- we tried our best, no more error should
                // be reported
              }
            }
          }
        }
      }

        // cleanup reentrant objects
        actualCallbackOnEndTrace.executeOnEndTransaction(this, tl);
      
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent().IAgent_safeReportError(
          "Exception finishing method tracer actual trace for "
            + getProbeClassName() + "." + getProbeMethodName(), t);
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t2) {
        // silently supress
      }
    } finally {
      // Clears the reentrant flag and closes the sustainability end phase whatever happened above.
      tl.reentrant = false;
      try {
        if (sustainabilityTrace != null) {
          sustainabilityTrace.endEndTrace();
        }
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t2) {
        // silently supress -- we tried our best, no more error should be
        // reported
      }
    }
  }

  //*** end: implements IMethodTracer
  public final void IMethodTracer_setInvocationObject(Object o) {
    // Replaces the receiver that getInvocationObject returns and that cleanupReentrancyTracking
    // uses to rebuild its key.
    try {
      Assertion.wilyAssert(false);
      fInvocationObject = o;
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent().IAgent_safeReportError(
          "Exception setting invocation object method tracer for "
            + getProbeClassName() + "." + getProbeMethodName(), t);
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t2) {
        // silently supress
      }
    }
  }

  /**
   * Allocates only on the first call with a non-null descriptor: one Parameter per declared
   * parameter, chosen by its signature, plus a slot for the return value. Later calls leave the
   * slots and any values already set untouched.
   */
  public final void allocateSpaceForParameters(
    IMethodSignature methodDescriptor) {
    if (methodDescriptor != null && fInvocationParameterList == null) {
      fInvocationParameterList = new Parameter[methodDescriptor
        .getParameterCount()];
      for (int i = 0; i < fInvocationParameterList.length; i++) {
        fInvocationParameterList[i] = ParameterAllocator.allocateParameter(methodDescriptor
          .getParameterSignatureByIndex(i));
      }
      fInvocationReturnValue = ParameterAllocator.allocateParameter(methodDescriptor
        .getReturnSlotSignature());

    }
  }

  //*** begin: implements IParameterizedMethodTracer
  public final void IParameterizedMethodTracer_setParameter(int index, byte value) {
    // Three guards each end the call without storing: no slots allocated, index outside 0 to
    // length-1, or a null slot; for example index 3 on a two-parameter method stops at the range
    // check. Other failures are reported and never thrown, except ThreadDeath.
    try {
      if (fInvocationParameterList == null) {
        Assertion.wilyAssert("No parameters allocated");
        return;
      }

      if (index < 0 || index >= fInvocationParameterList.length) {
        Assertion.wilyAssert("Invalid parameter index");
        return;

      }

      if (fInvocationParameterList[index] == null) {
        Assertion.wilyAssert("No parameter allocated at given index");
        return;
      }

      fInvocationParameterList[index].setValue(value);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent()
          .IAgent_safeReportError("Exception setting byte parameter.", t);
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t2) {
        // silently supress
      }
    }
  }

  public final void IParameterizedMethodTracer_setParameter(int index, char value) {
    try {
      if (fInvocationParameterList == null) {
        Assertion.wilyAssert("No parameters allocated");
        return;
      }

      if (index < 0 || index >= fInvocationParameterList.length) {
        Assertion.wilyAssert("Invalid parameter index");
        return;

      }

      // isExpectedType is called on the slot before the null check below, so a null slot shows up
      // as an exception that the catch reports rather than as the assertion.
      final boolean checkType = !(fInvocationParameterList[index]
        .isExpectedType(value));

      if (fInvocationParameterList[index] == null) {
        Assertion.wilyAssert("No parameter allocated at given index");
        return;
      }

      fInvocationParameterList[index].setValue(value);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent()
          .IAgent_safeReportError("Exception setting char parameter.", t);
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t2) {
        // silently supress
      }
    }
  }

  public final void IParameterizedMethodTracer_setParameter(int index,
    double value) {
    // Same guards and reporting as the other primitive overloads; only the stored type and the
    // reported text differ.
    try {
      if (fInvocationParameterList == null) {
        Assertion.wilyAssert("No parameters allocated");
        return;
      }

      if (index < 0 || index >= fInvocationParameterList.length) {
        Assertion.wilyAssert("Invalid parameter index");
        return;

      }

      final boolean checkType = !(fInvocationParameterList[index]
        .isExpectedType(value));

      if (fInvocationParameterList[index] == null) {
        Assertion.wilyAssert("No parameter allocated at given index");
        return;
      }
      fInvocationParameterList[index].setValue(value);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent().IAgent_safeReportError(
          "Exception setting double parameter.", t);
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t2) {
        // silently supress
      }
    }
  }

  public final void IParameterizedMethodTracer_setParameter(int index, float value) {
    // Same guard order as the char overload: the type check on the slot precedes its null check.
    try {
      if (fInvocationParameterList == null) {
        Assertion.wilyAssert("No parameters allocated");
        return;
      }

      if (index < 0 || index >= fInvocationParameterList.length) {
        Assertion.wilyAssert("Invalid parameter index");
        return;

      }

      final boolean checkType = !(fInvocationParameterList[index]
        .isExpectedType(value));

      if (fInvocationParameterList[index] == null) {
        Assertion.wilyAssert("No parameter allocated at given index");
        return;
      }
      fInvocationParameterList[index].setValue(value);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent().IAgent_safeReportError(
          "Exception setting float parameter.", t);
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t2) {
        // silently supress
      }
    }
  }

  public final void IParameterizedMethodTracer_setParameter(int index, int value) {
    // Same guards as the other overloads; the Parameter chosen at allocation decides how the int
    // is kept.
    try {
      if (fInvocationParameterList == null) {
        Assertion.wilyAssert("No parameters allocated");
        return;
      }

      if (index < 0 || index >= fInvocationParameterList.length) {
        Assertion.wilyAssert("Invalid parameter index");
        return;

      }

      final boolean checkType = !(fInvocationParameterList[index]
        .isExpectedType(value));

      if (fInvocationParameterList[index] == null) {
        Assertion.wilyAssert("No parameter allocated at given index");
        return;
      }

      fInvocationParameterList[index].setValue(value);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent().IAgent_safeReportError("Exception setting int parameter.",
          t);
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t2) {
        // silently supress
      }
    }
  }

  public final void IParameterizedMethodTracer_setParameter(int index, long value) {
    // Same guard sequence as the other primitive overloads.
    try {
      if (fInvocationParameterList == null) {
        Assertion.wilyAssert("No parameters allocated");
        return;
      }

      if (index < 0 || index >= fInvocationParameterList.length) {
        Assertion.wilyAssert("Invalid parameter index");
        return;

      }

      final boolean checkType = !(fInvocationParameterList[index]
        .isExpectedType(value));

      if (fInvocationParameterList[index] == null) {
        Assertion.wilyAssert("No parameter allocated at given index");
        return;
      }

      fInvocationParameterList[index].setValue(value);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent().IAgent_safeReportError(
          "Exception setting long parameter.", t);
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t2) {
        // silently supress
      }
    }
  }

  public final void IParameterizedMethodTracer_setParameter(int index,
    short value) {
    // Same guard sequence as the other primitive overloads.
    try {
      if (fInvocationParameterList == null) {
        Assertion.wilyAssert("No parameters allocated");
        return;
      }
      if (index < 0 || index >= fInvocationParameterList.length) {
        Assertion.wilyAssert("Invalid parameter index");
        return;

      }

      final boolean checkType = !(fInvocationParameterList[index]
        .isExpectedType(value));

      if (fInvocationParameterList[index] == null) {
        Assertion.wilyAssert("No parameter allocated at given index");
        return;
      }

      fInvocationParameterList[index].setValue(value);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent().IAgent_safeReportError(
          "Exception setting short parameter.", t);
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t2) {
        // silently supress
      }
    }
  }

  public final void IParameterizedMethodTracer_setParameter(int index,
    boolean value) {
    // Same guard sequence as the other primitive overloads.
    try {
      if (fInvocationParameterList == null) {
        Assertion.wilyAssert("No parameters allocated");
        return;
      }

      if (index < 0 || index >= fInvocationParameterList.length) {
        Assertion.wilyAssert("Invalid parameter index");
        return;

      }

      final boolean checkType = !(fInvocationParameterList[index]
        .isExpectedType(value));

      if (fInvocationParameterList[index] == null) {
        Assertion.wilyAssert("No parameter allocated at given index");
        return;
      }

      fInvocationParameterList[index].setValue(value);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent().IAgent_safeReportError(
          "Exception setting boolean parameter.", t);
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t2) {
        // silently supress
      }
    }
  }

  public final void IParameterizedMethodTracer_setParameter(int index, Object value) {
    // No type check is made for objects, so only the three guards apply and a null slot ends at
    // the assertion.
    try {
      if (fInvocationParameterList == null) {
        Assertion.wilyAssert("No parameters allocated");
        return;
      }

      if (index < 0 || index >= fInvocationParameterList.length) {
        Assertion.wilyAssert("Invalid parameter index");
        return;

      }

      if (fInvocationParameterList[index] == null) {
        Assertion.wilyAssert("No parameter allocated at given index");
        return;
      }

      fInvocationParameterList[index].setValue(value);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent().IAgent_safeReportError(
          "Exception setting object parameter.", t);
      } catch (ThreadDeath td) {
        throw td;
	  } catch (Throwable t2) {
		// silently supress
	  }
    }
  }

  public final void IParameterizedMethodTracer_setReturnValue(byte value) {
    // The return setters guard only against an unallocated slot, which exists only after
    // allocateSpaceForParameters.
    try {
      if (fInvocationReturnValue == null) {
        Assertion.wilyAssert("No return value allocated");
        return;
      }
      fInvocationReturnValue.setValue(value);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent().IAgent_safeReportError(
          "Exception setting byte return value.", t);
      } catch (ThreadDeath td) {
        throw td;
	  } catch (Throwable t2) {
		// silently supress
	  }
    }
  }

  public final void IParameterizedMethodTracer_setReturnValue(char value) {
    // Same single guard as the byte return setter.
    try {
      if (fInvocationReturnValue == null) {
        Assertion.wilyAssert("No return value allocated");
        return;
      }
      fInvocationReturnValue.setValue(value);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent()
          .IAgent_safeReportError("Exception setting char return value.", t);
      } catch (ThreadDeath td) {
	    throw td;
	  } catch (Throwable t2) {
		// silently supress
	  }
    }
  }

  public final void IParameterizedMethodTracer_setReturnValue(double value) {
    // Same single guard as the byte return setter.
    try {
      if (fInvocationReturnValue == null) {
        Assertion.wilyAssert("No return value allocated");
        return;
      }
      fInvocationReturnValue.setValue(value);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent().IAgent_safeReportError(
          "Exception setting double return value.", t);
      } catch (ThreadDeath td) {
        throw td;
	  } catch (Throwable t2) {
		// silently supress
	  }
    }
  }

  public final void IParameterizedMethodTracer_setReturnValue(float value) {
    // Same single guard as the byte return setter.
    try {
      if (fInvocationReturnValue == null) {
        Assertion.wilyAssert("No return value allocated");
        return;
      }
      fInvocationReturnValue.setValue(value);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent().IAgent_safeReportError(
          "Exception setting float return value.", t);
      } catch (ThreadDeath td) {
        throw td;
	  } catch (Throwable t2) {
		// silently supress
	  }
    }
  }

  public final void IParameterizedMethodTracer_setReturnValue(int value) {
    // Same single guard as the byte return setter.
    try {
      if (fInvocationReturnValue == null) {
        Assertion.wilyAssert("No return value allocated");
        return;
      }

      fInvocationReturnValue.setValue(value);

    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent().IAgent_safeReportError("Exception setting int return value.", t);
      } catch (ThreadDeath td) {
        throw td;
	  } catch (Throwable t2) {
		// silently supress
	  }
    }
  }

  public final void IParameterizedMethodTracer_setReturnValue(long value) {
    // Same single guard as the byte return setter.
    try {
      if (fInvocationReturnValue == null) {
        Assertion.wilyAssert("No return value allocated");
        return;
      }
      fInvocationReturnValue.setValue(value);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent().IAgent_safeReportError("Exception setting long return value.", t);
      } catch (ThreadDeath td) {
        throw td;
	  } catch (Throwable t2) {
		// silently supress
	  }
    }
  }

  public final void IParameterizedMethodTracer_setReturnValue(short value) {
    // Same single guard as the byte return setter.
    try {
      if (fInvocationReturnValue == null) {

        Assertion.wilyAssert("No return value allocated");
        return;
      }
      fInvocationReturnValue.setValue(value);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent()
          .IAgent_safeReportError("Exception setting short return value.", t);
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t2) {
        // silently supress
      }
    }
  }

  public final void IParameterizedMethodTracer_setReturnValue(boolean value) {
    // Same single guard as the byte return setter.
    try {
      if (fInvocationReturnValue == null) {

        Assertion.wilyAssert("No return value allocated");
        return;
      }
      fInvocationReturnValue.setValue(value);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent().IAgent_safeReportError(
          "Exception setting boolean return value.", t);
      } catch (ThreadDeath td) {
        throw td;
	  } catch (Throwable t2) {
		// silently supress
	  }
    }
  }

  public final void IParameterizedMethodTracer_setReturnValue(Object value) {
    // Same single guard as the byte return setter.
    try {
      if (fInvocationReturnValue == null) {

        Assertion.wilyAssert("No return value allocated");
        return;

      }

      fInvocationReturnValue.setValue(value);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent()
          .IAgent_safeReportError("Exception setting Object return value.", t);
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t2) {
        // silently supress
      }
    }
  }

  public final void IParameterizedMethodTracer_setThrownException(Object exception) {
    try {
      // A non-Throwable argument fails the cast; that ClassCastException is reported and the field
      // keeps its previous value. Passing null clears any recorded exception.
      fInvocationThrownException = (Throwable) exception;
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        getAgent().IAgent_safeReportError("Exception setting thrown exception",
          t);
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t2) {
        // silently supress
      }
    }
  }

  //*** end: implements IParameterizedMethodTracer

  public static final String limitSize(String s) {
    // Strings longer than 4096 characters are cut to their first 4096; for example a
    // 5000-character message loses its last 904. Null and shorter strings are returned as they
    // are.
    if (s != null && s.length() > kMaximumAllowableMessageSize) {
      return (s.substring(0, kMaximumAllowableMessageSize));
    }
    return s;
  }

  public void setComponentName(String name) {
    // These two fields are written together only here, so both getters report the same name.
    fComponentName = name;
    fOrigComponentName = name;
  }

  public String getComponentName() {
    return fComponentName;
  }

  public String getOriginalComponentName() {
    return fOrigComponentName;
  }

  /**
   * Returns null when no counter array exists yet or when the index is out of range, the latter
   * logged at debug level.
   */
  public IIntegerFluctuatingCounterDataAccumulator getCounterAt(int index) {
    IIntegerFluctuatingCounterDataAccumulator result = null;
    try {
      if (fCounters != null) {
        result = fCounters[index];
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      getAgent().IAgent_getModuleFeedback().debug(e);
    }
    return result;
  }

  /**
   * The array is sized from fTracers, so this needs startTrace to have allocated tracers; only an
   * out-of-range index is caught and logged, a null fTracers is not.
   */
  public void setCounterAt(IIntegerFluctuatingCounterDataAccumulator counter,
    int index) {
    try {
      if (fCounters == null) {
        fCounters = new IIntegerFluctuatingCounterDataAccumulator[fTracers.length];
      }
      fCounters[index] = counter;
    } catch (ArrayIndexOutOfBoundsException e) {
      getAgent().IAgent_getModuleFeedback().debug(e);
    }
  }

  /**
   * An unallocated array or an out-of-range index both give null without any logging.
   */
  public String getComponentNameAt(int index) {
    String result = null;
    try {
      if (fComponentNames != null) {
        result = fComponentNames[index];
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      // noop
    }

    return result;
  }

  /**
   * Like setCounterAt, the first call needs fTracers allocated; an out-of-range index is silently
   * ignored.
   */
  public void setComponentNameAt(String componentName, int index) {
    try {
      if (fComponentNames == null) {
        fComponentNames = new String[fTracers.length];
      }
      fComponentNames[index] = componentName;
    } catch (ArrayIndexOutOfBoundsException e) {
      // noop
    }
  }

  public static InvocationData debug_createInvocationData(IAgent agent,
    ProbeInformation probeInformation, Object invocationObject) {
    // Builds an instance outside normal tracing and sets up transaction elements according to the
    // agent's mode and the probe's sandwich flag.
    InvocationData result = new InvocationData(agent, probeInformation,
      invocationObject, false);
    result.initializeForTransactionElements(
        agent.IAgent_getComponentTracer().isAgentOldMode(), probeInformation.hasSandwich());
    return (result);
  }

  public Object getPartialSocketFormattedName() {
    return fPartialSocketFormattedName;
  }

  public void setPartialSocketFormattedName(Object fPartialSocketFormattedName) {
    this.fPartialSocketFormattedName = fPartialSocketFormattedName;
  }

  public void setSocketRequired(boolean b) {
    fIsSocketRequired = b;
  }

  public boolean isSocketRequired() {
    return fIsSocketRequired;
  }

  public boolean hasSocketResource() {
    return (fHasSocketResource);
  }

  public void setHasSocketResource(boolean b) {
    fHasSocketResource = b;
  }
  
  /**
   * The first non-null stack is cached, so createFlag matters only until one is found; a null
   * result is not cached and the stack is requested again next time.
   */
  public IBlameStack getStack(ComponentTracer componentTracer, boolean createFlag) {
    if(fStack == null)
    {
        fStack = componentTracer.getCurrentThreadStack(createFlag);
    }
    return fStack;
  }

  /**
   * Only the first non-negative index is accepted; setSamplingTracer(2) followed by
   * setSamplingTracer(0) keeps 2 and the second call returns false.
   */
  public boolean setSamplingTracer(int tracerIndex) {
    if(fSamplingTracer < 0)
    {
    fSamplingTracer = tracerIndex;
    return true;
    }
    return false;
  }

  public int getSamplingTracer() {
    return fSamplingTracer;
  }

  /**
   * The parameter shadows the field, hence the explicit this. The array is sized from fTracers on
   * first use; an index at or beyond that length is ignored.
   */
  public void setAppMapTransactionalStateAt(int fAppMapTransactionalState, 
    int tracerIndex) {
    // lazily allocate for known number of probes
    if(this.fAppMapTransactionalState == null) {
      this.fAppMapTransactionalState = new int[fTracers.length];
    }

    if(tracerIndex < fTracers.length) {
      this.fAppMapTransactionalState[tracerIndex]  = fAppMapTransactionalState;
    }
  }

  public int getAppMapTransactionalStateAt(int tracerIndex) {
    // Returns 0 when nothing was stored or the index is beyond the tracer count.
    if(fAppMapTransactionalState != null && tracerIndex < fTracers.length) {
      return(fAppMapTransactionalState[tracerIndex]);
    }
    return(0);
  }

  public final boolean isStalled() {
    return(fIsStalled);
  }

  public final void setStalled() {
    fIsStalled = true;
  }
  
  /**
   * Once set, setParent refuses new parents and the transaction element support reports the
   * started-blame tracer as having started a transaction.
   */
  public final void setStartedTransaction() {
	fStartedTransaction = true;
  }

  public final void setStartedBlame(int tracer) {
	// This and the other fTes delegates require fTes to exist, which needs
	// initializeForTransactionElements in new mode or setEmergencyMode; only getMyThread and
	// isTransactionAborted check for null.
	fTes.setStartedBlame(tracer);
  }
  
  public final boolean hasBeenPushedAlready() {
	return(fTes.hasBeenPushedAlready());
  }
  
  public final int getStartCursorsCount() {
	return(fTes.getStartCursorsCount());
  }
  
  public final ITransactionElement getStartCursorAt(int index) {
	return(fTes.getStartCursorAt(index));
  }
  
  public final int getStartInstancePositionAt(int tracerIndex) {
	return(fTes.getStartInstancePositionAt(tracerIndex));
  }
    
  public final void setStartCursorAt(ITransactionElement cursor, int index) {
	fTes.setStartCursorAt(cursor, index);
  }

  public final void setStartInstancePositionAt(int position, int index) {
	fTes.setStartInstancePositionAt(position, index);
  }

  public final ITransactionElement getCursor() {
	return(fTes.getCursor());
  }

  public final void setCursor(ITransactionElement e) {
	fTes.setCursor(e);
  }
  
  public final IStackElement getParent() {
	return(fParent);
  }
  
  /**
   * Accepts only the first parent and only before setStartedTransaction; the return value tells
   * the caller whether this element was linked.
   */
  public final boolean setParent(IStackElement id) {
	if(fParent == null && !fStartedTransaction) {
      fParent = id;
      return(true);
    }
	return(false);
  }
  
  public final void setMyThread(Thread fMyThread) {
    fTes.setMyThread(fMyThread);
  }
  
  public final Thread getMyThread() {
	if(fTes != null) {
      return(fTes.getMyThread());
    }
    return(null);
  }
  
  /**
   * The stack type is ignored; the same single-assignment rule applies.
   */
  public void setParent(IStackType stackType, IStackElement previous) {
	setParent(previous);
  }
  
  public boolean startedTransaction(int tracerIndex) {
	return(fTes.startedTransaction(tracerIndex));
  }

  public boolean startedBlame(int tracerIndex) {
	return(fTes.startedBlame(tracerIndex));
  }
  
  public int getTransactionStatus(int tracerIndex) {
	return(fTes.getTransactionStatus(tracerIndex));
  }

  public boolean hasNewAppMapCursor() {
	return(fTes.hasNewAppMapCursor());
  }

  public void setHasNewCursor() {
	fTes.setHasNewCursor();
  }

  public Iterator getStartCursorsIterator() {
    return(fTes.getStartCursorsIterator());
  }

  public void unsetStalled() {
	fIsStalled = false;
  }

  /**
   * Runs only the registered callbacks, without the fixed Method, Class and Exception entries that
   * IComponentParameterCallback_addParameters adds.
   */
  public void addParameterCallbacks(Map parameters) {
	if(fParameterCallback != null) {
      int szParams = fParameterCallback.size();
      for (int i = 0; i < szParams; i++) {
        IInvocationDataParameterCallback callback = (IInvocationDataParameterCallback) fParameterCallback
          .get(i);
        callback.IInvocationDataParameterCallback_addParameters(this, parameters);
      }
    }  
  }
  
  /**
   * Callbacks are chained: an enhanced callback may return a different map, and every later
   * callback works on that map. For example if the first returns a new map M2 and the second is a
   * plain callback, the second adds to M2 and M2 is returned. Registered objects of neither type
   * are skipped.
   */
  public Map getParameterCallbacks(Map parameters) {
	Map result = parameters;
	if(fParameterCallback != null) {
	  int szParams = fParameterCallback.size();
	  for (int i = 0; i < szParams; i++) {
        Object parameterCallback = fParameterCallback.get(i);
        // The enhanced type is tested first, so such a callback is invoked only through its
        // map-returning method.
        if(parameterCallback instanceof  IEnhancedInvocationDataParameterCallback) {
          result = ((IEnhancedInvocationDataParameterCallback) parameterCallback).IInvocationDataParameterCallback_addParametersAndReturnMap(this, result);
        } else if(parameterCallback instanceof IInvocationDataParameterCallback) {
          IInvocationDataParameterCallback callback = (IInvocationDataParameterCallback) fParameterCallback
            .get(i);
          callback.IInvocationDataParameterCallback_addParameters(this, result);
        }
      }     
	}
	return(result);
  }

  public void setNotTop(boolean notTop) {
	fNotTop = notTop;
  }

  public boolean isNotTop() {
	return(fNotTop);
  }

  /**
   * Cursors go into a HashSet kept in fDataStorage, so a cursor equal to one already added is
   * stored once. The flag lets readers skip the map lookup until a first cursor exists.
   */
  public void addAppMapSocketCursor(ITransactionElement result) {
	fHasSockets = true;
    Set set  = (Set)get(fAppMapSocketKey);
    if(set == null) {
      set = new HashSet(2);
      put(fAppMapSocketKey, set);
    }
    set.add(result);
  }

  /**
   * Returns null when no socket cursor was ever added; otherwise an iterator over the live set.
   */
  public Iterator getAppMapSocketCursors() {
    Iterator result = null;
    if(fHasSockets) {
      Set set  = (Set)get(fAppMapSocketKey);
      if(set != null) {
        result = set.iterator();
      }
    }
	return(result);
  }

  /**
   * Hands out an iterator only once per invocation: the first call with cursors present sets the
   * flag, and every later call returns null, so socket metrics are updated a single time.
   */
  public Iterator getAppMapSocketCursorsForMetricUpdate() {
    Iterator result = null;
    if(fHasSockets && !fHasUpdatedSocketMetrics ) {
      Set set  = (Set)get(fAppMapSocketKey);
      if(set != null) {
        fHasUpdatedSocketMetrics = true;
        result = set.iterator();
      }
    }
    return(result);
  }
  
  /**
   * From now on finishTrace also clears or invalidates cross-process data after cleaning up
   * reentrancy.
   */
  public void markStartTransaction() {
	actualCallbackOnEndTrace = kCallbackOnEndTransaction;
  }

  /**
   * The boundary is named by the component name stored for this tracer index, so
   * setComponentNameAt must have run for it first.
   */
  public final void setFrontBoundary(int tracerIndex) {
   fCache.getCurrentCache().setFrontBoundary(fComponentNames[tracerIndex]);
  }

  public final void setEndBoundary(int tracerIndex) {
    fCache.getCurrentCache().setEndBoundary(fComponentNames[tracerIndex]);
  }

  public final void unsetFrontBoundary(int tracerIndex) {
   fCache.getCurrentCache().unsetFrontBoundary(fComponentNames[tracerIndex]);
  }

  public final void unsetEndBoundary(int tracerIndex) {
    fCache.getCurrentCache().unsetEndBoundary(fComponentNames[tracerIndex]);
  }
  
  /**
   * Reads the current cache's frontend, so the answer reflects the whole transaction cache, not
   * only this invocation.
   */
  public final boolean hasFrontBoundary() {
	return(fCache.getCurrentCache().getFrontend() != null);
  }

public final String getFrontBoundary() {
	return(fCache.getCurrentCache().getFrontend());
  }
  
  public String getEndBoundary() {
	return(fCache.getCurrentCache().getBackend());
  }
  
  public void incrementErrorMetric() {
    fCache.getCurrentCache().incrementErrorMetric();
  }

  public ITransactionElement getLastFrontendCursor() {
	return(fTes.getLastFrontendCursor());
  }
  
  public void setLastFrontendCursor(ITransactionElement frontend) {
	fTes.setLastFrontendCursor(frontend);
  }

   /**
    * The result always has the same length as fTracers and keeps positions: slot i holds tracer i
    * when it is an instance of c, otherwise null; a null class copies every slot. With no tracers
    * an empty array is returned.
    */
   public ITracer[] getTracersByType(Class c) {
     int length = 0;
     if(fTracers != null) {
       length = fTracers.length;
     }
     ITracer[] result = new ITracer[length];
     for(int i = 0; i < result.length; i++) {
       if(c == null) {
         result[i] = fTracers[i];
       }       
       else if(fTracers[i] != null) {
         if(c.isInstance(fTracers[i])) {
           result[i] = fTracers[i];
         }           
       }
     }
	return(result);
  }

  /**
   * Matches by class, including subclasses, through isInstance.
   */
  public boolean hasTraceFactoryClass(Class factoryClass) {
     ITracerFactory[] array = getProbeInformation().getTracerFactories();
     final int max = array.length;
     for(int i = 0; i < max; i++) {
       if(array[i] != null) {
         if(factoryClass.isInstance(array[i])) {
           return(true);
         }
       }
     }
	return(false);
  }

  /**
   * Matches by identity against the probe's factory array.
   */
  public boolean hasTracerFactory(Object o) {
    ITracerFactory[] array = getProbeInformation().getTracerFactories();
    final int max = array.length;
    for(int i = 0; i < max; i++) {
    if(o == array[i]) {
      return(true);
    }
  }
    return(false);
  }
  


  public SharedCrossProcessData getSharedCrossProcessData() {
	return(fCrossProcessCache);
  }
  /**
   * Lazily created holder for the parent invocation and its string provider, so invocations
   * without a parent carry neither.
   */
  static class AppMapSupportClass {
	  CrossCorrelationStringParameterProvider fProvider;
	  volatile InvocationData fAppMapParent;
  }
  /**
   * Package-visible because the inner transaction element class reads it to tell transaction
   * starts from blame-only starts.
   */
  boolean fStartedTransaction = false;
  private volatile SharedCrossProcessData fCrossProcessCache;
  private AppMapSupportClass fAppMapSupport;
  private volatile BaseTransactionElementSupportClass fTes;
  private volatile ServletSupportClass servletSupport;
  
  /**
   * Creates the holder if needed; the provider stays null until setAppMapParent supplies one.
   */
  public CrossCorrelationStringParameterProvider getCrossProcessStringParentProvider() {
	if(fAppMapSupport == null) {
	  fAppMapSupport = new AppMapSupportClass();
	} 
	return(fAppMapSupport.fProvider);
  }
  
  /**
   * The cross-process cache is fixed only once: it is taken from the parent, or from the admin
   * when there is no parent. If the parent's own cache is still null this one stays null and a
   * later call tries again. The parent and provider are overwritten on every call.
   */
  public void setAppMapParent(CrossCorrelationStringParameterProvider provider, InvocationData fAppMapParent) {
	if(fCrossProcessCache == null) {
      if(fAppMapParent !=null) {
        fCrossProcessCache = fAppMapParent.fCrossProcessCache;
      } else {
        fCrossProcessCache = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
      }      
	}
	if(fAppMapSupport == null) {
      fAppMapSupport = new AppMapSupportClass();
    }
	fAppMapSupport.fAppMapParent = fAppMapParent;
    fAppMapSupport.fProvider = provider;
  }

  /**
   * Requires setAppMapParent or getCrossProcessStringParentProvider to have created the holder
   * first.
   */
  public InvocationData getAppMapParent() {
    return(fAppMapSupport.fAppMapParent);
  }
  
  /**
   * Fills the cross-process cache from the admin only when none was inherited, so finishTrace for
   * a transaction starter clears this object rather than invalidating the admin cache.
   */
  public void ensureCrossProcessCache() {
    if(fCrossProcessCache == null ) {
      fCrossProcessCache = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
    }
  }
  
  public void setContainsFrontendTracer(boolean fContainsFrontendTracer) {
    this.fContainsFrontendTracer = fContainsFrontendTracer;    
  }
  
  public ITransactionElement getStartTransactionElement() {
	return(fCache.getCurrentCache().getStartTransactionElement());
  }

  public void setStartTransactionElement(ITransactionElement element) {
	fCache.getCurrentCache().setStartTransactionElement(element);
  }
  
  /**
   * Installs the factory that every later startTrace reads.
   */
  public static void setCacheHelper(ITransactionCacheProviderFactory helper) {
    fFactory = helper;
  }
  
  /**
   * The transaction cache delegates below all read fCache, so they work only after startTrace.
   */
  public final Object putInTransactionCache(Object key, Object value) {
	return(fCache.getCurrentCache().putInCache(key, value));
  }
  
  public final Object getFromTransactionCache(Object key) {
	return(fCache.getCurrentCache().getFromCache(key));
  }

public List getTransactionInstanceList() {
  return(fCache.getCurrentCache().getTransactionInstanceList());
}

public TransactionCollectStatus getTransactionCollectionStatus() {
  return(fCache.getCurrentCache().getTransactionCollectionStatus());
}

public void setTransactionCollectStatus(TransactionCollectStatus tcs) {
  fCache.getCurrentCache().setTransactionCollectStatus(tcs);
}

public IStallPoint getStallPoint() {
	return(fCache.getCurrentCache().getStallPoint());
}

public int getThreadHashCode() {
  return(fCache.getCurrentCache().getThreadHashCode());
}


public ITransactionCacheProvider getVirtualCursor() {
  return(fCache);
}

public boolean isTransactionAborted() {
	if(fTes != null) {
      return(fTes.isTransactionAborted());
    }
    return(false);
}

public void notifyStackElementOfNewCrossCorrelation(Object key) {
	fCache.getCurrentCache().notifyStackElementOfNewCrossCorrelation(key);
}

/**
 * Registers this element for a later notification only if the correlation id has not been invoked
 * yet in this transaction.
 */
public void submitForLateCrossCorrelationNotification() {
  if(!fCache.getCurrentCache().isCorrelationIdWasInvoked()) {
    fCache.getCurrentCache().addStackElementForNotificationOnCrossCorrelation(this);
  }
}


public boolean hasSandwich() {
   return(fTes.hasSandwich());
}

/**
 * Swaps in the shared element support that records nothing and reports the transaction as aborted.
 */
public void setEmergencyMode() {
  fTes = EmergencyTransactionSupportClass.kEmergencyTes;
}

/**
 * Two hooks per end of trace; finishTrace calls only executeOnEndTransaction.
 */
private interface ICallbackOnEndTrace {

	void executeOnFinally(InvocationData invocationData,
			InvocationDataThreadLocal dataInfo);

	void executeOnEndTransaction(InvocationData invocationData,
			InvocationDataThreadLocal dataInfo);
	
}



/**
 * Common base for per-invocation transaction element bookkeeping, holding the owning thread and
 * the sandwich flag while leaving cursor and status tracking to subclasses.
 */
abstract static class BaseTransactionElementSupportClass {
	  volatile Thread fMyThread;
	  private boolean fHasSandwich;
	  abstract boolean isTransactionAborted();
	  public final void setMyThread(Thread thread) {
	    fMyThread = thread;
	  }
	  public final Thread getMyThread() {
	    return(fMyThread);
	  }
	  public void setHasSandwich(boolean hasSandwich) {
		fHasSandwich = hasSandwich;
	 }
	 
	 public boolean hasSandwich() {
	   return(fHasSandwich);
	 }
	 
	  // implement general interface for cursor tracking
	  public abstract int getStartCursorsCount();
	  public abstract ITransactionElement getStartCursorAt(int index);
	  public abstract Iterator getStartCursorsIterator();
	  public abstract void setStartCursorAt(ITransactionElement cursor, int index);
	  public abstract int getStartInstancePositionAt(int tracerIndex);
	  public abstract void setStartInstancePositionAt(int position, int index);
	  public abstract ITransactionElement getCursor();
	  public abstract void setCursor(ITransactionElement e);
	  public abstract ITransactionElement getLastFrontendCursor();
	  public abstract void setLastFrontendCursor(ITransactionElement frontend);
	  public abstract boolean hasNewAppMapCursor();
	  public abstract void setHasNewCursor();
	  public abstract void setStartedBlame(int tracer);
	  public abstract boolean hasBeenPushedAlready();
	  public abstract boolean startedTransaction(int tracerIndex);
	  public abstract boolean startedBlame(int tracerIndex);
	  public abstract int getTransactionStatus(int tracerIndex);



	}

/**
 * A single shared instance whose setters ignore their input and whose getters return null, 0,
 * false or kNone. setMyThread still writes the inherited field, which this one instance shares
 * among every invocation in emergency mode.
 */
static class EmergencyTransactionSupportClass extends BaseTransactionElementSupportClass {
	public static final EmergencyTransactionSupportClass kEmergencyTes = new EmergencyTransactionSupportClass();

	public boolean isTransactionAborted() {
		return(true);
	}

	public ITransactionElement getLastFrontendCursor() {
		return(null);
	}

	public void setLastFrontendCursor(ITransactionElement frontend) {	
	}

	public boolean hasNewAppMapCursor() {
		return(false);
	}

	public void setHasNewCursor() {	
	}

	public int getStartCursorsCount() {
		return(0);
	}

	public ITransactionElement getStartCursorAt(int index) {
		return(null);
	}

	public Iterator getStartCursorsIterator() {
		return(null);
	}

	public void setStartCursorAt(ITransactionElement cursor, int index) {
	}

	public int getStartInstancePositionAt(int tracerIndex) {
		return(0);
	}

	public void setStartInstancePositionAt(int position, int index) {	
	}

	public ITransactionElement getCursor() {
		return(null);
	}

	public void setCursor(ITransactionElement e) {
	}

	public void setStartedBlame(int tracer) {	
	}

	public boolean hasBeenPushedAlready() {
	  return(false);
	}

	public boolean startedTransaction(int tracerIndex) {
		return(false);
	}

	public boolean startedBlame(int tracerIndex) {
		return(false);
	}

	public int getTransactionStatus(int tracerIndex) {
		return(InvocationData.kNone);	
	}

}

  /**
   * Inner, not static, so it reads the outer invocation's fCache, fStartedTransaction and probe
   * information.
   */
  class TransactionElementSupportClass extends BaseTransactionElementSupportClass {
	final int fSize;
	ITransactionElement[] fStartCursors;
	int[] fStartInstancePosition;
	ITransactionElement fCursor;
	ITransactionElement fLastFrontend; 
	boolean kHasDefaultBackend;
	int fStartedTransactionTracer = -1;
	
	public TransactionElementSupportClass() {
		// The slot count is fixed when the object is built to the number of tracer factories, so
		// cursor indexes match tracer indexes.
		fSize = getProbeInformation().getTracerFactories().length;
	}
		
	/**
	 * Without a cache only the current cursor decides; with one, an abort recorded in the current
	 * cache wins first, and otherwise a missing cursor means not aborted.
	 */
	public boolean isTransactionAborted() {
	    if(fCache == null) {
	       if(fCursor == null) {
	          return(false);
	       }
	       return(fCursor.isNotValid());
	    }
		if (fCache.getCurrentCache().isTransactionAborted()) {
		  return(true);
		} 
		if(fCursor == null) {
		  return(false);
		} 
		return(fCursor.isNotValid());		
	}


  
	  
	  /**
	   * Always reports the full slot count, however many cursors were actually set; the array is
	   * created so later reads by index succeed.
	   */
	  public final int getStartCursorsCount() {
		// lazy initialize for transaction cursors
		if(fStartCursors == null) {
		  fStartCursors = new ITransactionElement[fSize];
		}
		return(fSize);
	  }
	  
	  public final ITransactionElement getStartCursorAt(int index) {
		// lazy initialize for transaction cursors
		if(fStartCursors == null) {
		  fStartCursors = new ITransactionElement[fSize];
		}
		return(fStartCursors[index]);
	  }
	  
	  public final Iterator getStartCursorsIterator() {
		// lazy initialize for transaction cursors
		if(fStartCursors == null) {
		  fStartCursors = new ITransactionElement[fSize];
		}
		// The iterator walks all fSize slots, including null ones for tracers that set no cursor.
		return(Arrays.asList(fStartCursors).iterator());
	  }
	  
	  
	  public final void setStartCursorAt(ITransactionElement cursor, int index) {
		// lazy initialize for transaction cursors
		if(fStartCursors == null) {
		  fStartCursors = new ITransactionElement[fSize];
		}
		// Storing a start cursor also makes it the current cursor.
		fStartCursors[index] = cursor;
		setCursor(cursor);
	  }

	  /**
	   * Returns 0 for every index until a position is stored.
	   */
	  public final int getStartInstancePositionAt(int tracerIndex) {
		if(fStartInstancePosition != null) {
		  return(fStartInstancePosition[tracerIndex]);
		} 
		return(0);
	  }

	  public final void setStartInstancePositionAt(int position, int index) {
		// lazy initialize for transaction cursors
		if(fStartInstancePosition == null) {
		  fStartInstancePosition = new int[fSize];
		}
		fStartInstancePosition[index] = position;
	  }

	  public final ITransactionElement getCursor() {
		return(fCursor);
	  }

	  public final void setCursor(ITransactionElement e) {
	    fCursor = e;			
	  }

	  public final ITransactionElement getLastFrontendCursor() {
		return(fLastFrontend);
	  }
	  
	  public final void setLastFrontendCursor(ITransactionElement frontend) {
		fLastFrontend = frontend;
	  }
	  
	  public final boolean hasNewAppMapCursor() {
	    return(kHasDefaultBackend);
	  }
	  

	  public final void setHasNewCursor() {
		kHasDefaultBackend = true;
	  }
	  
	  /**
	   * Only the first tracer to start blame is recorded; later calls leave it unchanged.
	   */
	  public final void setStartedBlame(int tracer) {
		if(fStartedTransactionTracer < 0) {
		  fStartedTransactionTracer = tracer;
		}
	  }
	  
	  public final boolean hasBeenPushedAlready() {
	    return(fStartedTransactionTracer >= 0 )	;
	  }
	  
	  /**
	   * True only for the recorded tracer and only after setStartedTransaction on the outer
	   * invocation.
	   */
	  public final boolean startedTransaction(int tracerIndex) {
		boolean result = fStartedTransaction && tracerIndex == fStartedTransactionTracer;
		return(result);
	  }
	  
	  public final boolean startedBlame(int tracerIndex) {
	    boolean result = tracerIndex == fStartedTransactionTracer;
		return(result);
	  }
	  
	  /**
	   * With tracer 1 recorded: index 1 gives kStartedTransaction (2) once the transaction is
	   * marked started and kStartedBlame (1) before; index 0 gives kNone (0).
	   */
	  public final int getTransactionStatus(int tracerIndex) {
		if(tracerIndex == fStartedTransactionTracer) {
		  return((fStartedTransaction) ? kStartedTransaction : kStartedBlame );
		} 
		return(kNone);
	  }
	}

/**
 * Hands the probe information to the trace at once, so a null trace fails here; start and finish
 * then report their phases to it.
 */
public final void setSustainabilityTrace(ISustainabilityServiceTrace trace) {
   sustainabilityTrace = trace;
   trace.setProbeInfo(getProbeInformation());
  }




/**
 * Replaces any existing holder with fresh -1 values, so calling it again discards previously
 * stored times.
 */
public final void initializeForSpecialTimes() {
  st = new SpecialTimes();
  st.fCPUFinishTime = -1;
  st.fCPUFinishTimeNanos = -1;
  st.fCPUStartTime = -1;
  st.fCPUStartTimeNanos = -1;
  st.fWallClockFinishTimeNanos = -1;
  st.fWallClockStartTimeNanos = -1;
  }


/**
 * In old mode nothing is created and fTes keeps its current value, which is null for a fresh
 * invocation.
 */
public final void initializeForTransactionElements(boolean isOldMode, boolean hasSandwich) {
	if(!isOldMode) {
   		fTes = new TransactionElementSupportClass();
   		fTes.setHasSandwich(hasSandwich);
    }
  }

public boolean hasASPSupport() {
	return false;
}

/**
 * True once setServletSupport has run.
 */
public boolean hasServletSupport() {
  return(servletSupport != null);
}

/**
 * Holds the servlet request, servlet, helper and parameter map for one servlet invocation as
 * supplied by the caller.
 */
public static class ServletSupportClass {
  public LazyMap servletParametersMap;
  public Object request;
  public Object servlet;
  private Map cacheAttributeRequestMap;
  public IServletRequestHelper helper;
  private LazyMap.ILazyMapProvider provider;
  private LoaderContext context;
  public String appName;
  
  public ServletSupportClass(Object frequest, Object fservlet, 
    IServletRequestHelper fhelper, LoaderContext fcontext, 
    Map fcacheParameterMap, LazyMap.ILazyMapProvider fprovider,
    LazyMap map) {
         
          this.request = frequest;
          this.servlet = fservlet;
          this.helper = fhelper;
          this.context = fcontext;
          this.cacheAttributeRequestMap = fcacheParameterMap;
          this.provider = fprovider;
          this.servletParametersMap = map;
      }
  
}

/**
 * Each call replaces any previous servlet support with a new holder.
 */
public void setServletSupport(Object request, Object servlet,
  IServletRequestHelper helper, LoaderContext context, Map cacheParameterMap,
  LazyMap.ILazyMapProvider provider, LazyMap map) {
  this.servletSupport = new ServletSupportClass(request, servlet, helper, context, cacheParameterMap,
    provider, map);
  
}

public ServletSupportClass getServletSupport() {
  return (this.servletSupport);
}

/**
 * Needs setServletSupport to have run first; otherwise servletSupport is null here.
 */
public Map getServletParameterMap() {
  return(this.servletSupport.servletParametersMap);
}

/**
 * Copies the support object into the current transaction cache so other elements of the same
 * transaction can reach it; needs startTrace to have set fCache.
 */
public void setServletSupportInTransactionCache(ServletSupportClass support) {
  fCache.getCurrentCache().setServletSupport(support);
}
 
}
