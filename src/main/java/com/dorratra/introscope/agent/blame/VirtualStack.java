/*
 * Keeps a per-thread virtual call stack for tracing and drives transaction tracking from its
 * pushes and pops. Each thread lazily gets a VirtualStackCursor from the stack ThreadLocal. The
 * cursor's data field is the top element, and lower elements are reached through their parent
 * pointers; the cursor also owns that thread's TransactionCache and a decoration map of extra
 * parameters and callbacks. InvocationData is pushed and popped directly, legacy IBlameStack
 * components become VirtualElement frames that submit start and end transitions to
 * WilyTransactionStructure, and placeholders become DummyVirtualElement frames. Popping the root
 * ends the transaction and resets the cursor in place through tearDownMe, while a separate
 * appMapStack ThreadLocal tracks the current app map InvocationData.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.correlation.ICrossProcessCallback;
import com.dorratra.introscope.agent.feature.StallFeatureBase;
import com.dorratra.introscope.agent.feature.StallPoint;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.AbortedStackElement;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.StartTransactionStackElement;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IBoundaryBlameStackHelper;
import com.dorratra.introscope.agent.trace.cas.IBoundaryBlameStackHelperProvider;
import com.dorratra.introscope.agent.trace.cas.IIntegerFluctuatingCounterDataAccumulatorWrapper;
import com.dorratra.introscope.agent.trace.cas.INotAnOldModeStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.IOldModeStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.IPlaceholderElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionCache;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProviderFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementCallbackOnRecursion;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceProvider;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.SocketTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.TransactionHarvestHelper;
import com.dorratra.introscope.agent.trace.hc2.WilyEndTransactionInstance;
import com.dorratra.introscope.agent.trace.hc2.WilyStartTransactionInstance;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.transactiontrace.CrossCorrelationStringParameterProvider;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.Module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VirtualStack implements IBlameStack, IBoundaryBlameStackHelperProvider, ITransactionCacheProvider, ITransactionCacheProviderFactory 
{
	/**
	 * Shared by every instance and every thread: each constructor overwrites it, so the most
	 * recently constructed VirtualStack's agent is the one used for component tracer teardown,
	 * warnings and stall accumulators. Only attemptIBlameStack_tearDown checks it for null.
	 */
	private static volatile IAgent fAgent;
	private static final Module kModule = new Module("VirtualStack");
	/**
	 * Set by giveMixedModeWarning; the legacy add methods test it first, so once the warning block
	 * has been logged later calls skip it.
	 */
	private static volatile boolean sIsMixedModeWarningGiven = false;
	
	/**
	 * The instance holds no stack state of its own; all stack data lives in the static
	 * ThreadLocals, so any instance serves the calling thread's stack.
	 */
	public VirtualStack(IAgent myAgent) 
	{
		super();
		fAgent = myAgent;
	}
	
	/**
	 * Stateless callback passed to StackRecursionHelper by isTxnAbortedDueToInvalidCursor while it
	 * walks a transaction element's parents.
	 */
	static private final TxnElementRecursionHelper kTxnElementRecusrsionHelper = new TxnElementRecursionHelper();
	private static final class TxnElementRecursionHelper implements ITransactionElementCallbackOnRecursion
	{
		/**
		 * Returning true stops the walk. A null element ends it quietly. An element reporting
		 * isNotValid marks the current thread's transaction aborted through abortTransaction and
		 * stops, since nothing further up changes the outcome. Any valid element returns false, so
		 * the walk moves on to its parent.
		 */
		public boolean doOnElement(ITransactionElement pivot) 
		{
			if (pivot != null)
			{
				if (pivot.isNotValid())
				{
					abortTransaction();
					return true; //break the loop recursion. Transaction is aborted anyway
				}
			}
			else
			{
				return true; //break the loop recursion
			}
			return false; //continue recursing
		}
	}

	/**
	 * Per-thread transaction state owned by one VirtualStackCursor and reused across transactions:
	 * clear() resets it when the thread's stack is torn down, and no new cache is allocated. It
	 * also acts as the boundary helper. It either forwards front and end boundary changes to an
	 * attached BoundaryBlameStack or just remembers the boundary strings.
	 */
	public static class TransactionCache implements ITransactionCache, IBoundaryBlameStackHelper
	{
		/**
		 * Runs on the thread whose ThreadLocal initialValue created the cursor, so the stall point
		 * and hash code belong to that thread.
		 */
		public TransactionCache()
		{
			super();
			initializeStallPoint();
			initializeHashCode();
			fInvocationDataThreadLocal = new InvocationData.InvocationDataThreadLocal();
		}
		
		private void initializeHashCode() 
		{
			// Captured once at construction; because the cache is created by the owning thread's
			// ThreadLocal, this identifies that thread for the cache's whole lifetime.
			hashcode = Thread.currentThread().hashCode();
		}

		/**
		 * Offers a fresh StallPoint to StallFeatureBase. If a point is already registered there,
		 * that existing one is adopted and the fresh one is dropped; when StallFeatureBase returns
		 * null, the fresh one is kept.
		 */
		private void initializeStallPoint() 
		{
			fStallPoint = new StallPoint();
			StallPoint alreadyThere = StallFeatureBase.initializeStallPoint(WilyTransactionStructure.getInstance(), fStallPoint);
			if (alreadyThere != null){
				fStallPoint = alreadyThere;
			}
		}
		
		/**
		 * Resets the per-transaction fields so the next transaction on this thread starts clean;
		 * called from tearDownMe and VirtualStackCursor.clear. It leaves fVirtualElementEndedTxn
		 * and fCrossProcessElementEndedTxn untouched, which IBlameStack_tearDown relies on, since
		 * it calls tearDownMe first and only then reads those flags. tcs, the filter arrays and
		 * the boundary stack reference are also kept.
		 */
		public void clear()
		{
			fHasAlreadyCheckedAppMapLazyName = false;
			isDownstreamServletTracing = true;
			isServletTracingInProgress = false;
			fServletStackDepthValue = 0;
			fBackendsFoundSoFar =0;
			fRoot = null;
			fFirstElement = null;
			fBizTrx = null;
			// The watchdog is set only by putInCache, so a transaction that never cached anything
			// skips clearing the map.
			if (fCacheWatchdog)
			{
				fCache.clear();
			}
			fCacheWatchdog = false;
			if (fErrorsSeenInThisTxn.size() > 0){
				fErrorsSeenInThisTxn.clear();
			} 
			// Must run before setNotAborted because it reads the abort flag: the stall point is
			// re-created only after an aborted transaction and is reused otherwise.
			if (isTransactionAborted())
			{
				initializeStallPoint();
			}
			setNotAborted();
			// The status is fetched through the current thread's cursor rather than this cache's
			// own tcs field, and it is reset only when one exists.
			TransactionCollectStatus tcs = VirtualStack.getTransactionCollectStatus();
			if (tcs != null)
			{
				FilterController.resetTransactionCollectStatusValues(tcs, false, false, 0);
			}
			transactionInstanceList.clear();
			// trimToSize drops the capacity a long transaction grew, so an idle cache does not
			// keep a large backing array between transactions.
			transactionInstanceList.trimToSize();
			fFrontendString = null;
			fBackendString = null;
			fServletSupport = null;
			fCorrelationIdWasInvoked = false;
			if (fInvocationDatasFromWebServices.size() > 0){
				fInvocationDatasFromWebServices.clear();
			}
			fTriggerHeadFilterPass = false;
		}
		
		public boolean isfTriggerHeadFilterPass() {
			return fTriggerHeadFilterPass;
		}

		public void setfTriggerHeadFilterPass(boolean fTriggerHeadFilterPass) {
			this.fTriggerHeadFilterPass = fTriggerHeadFilterPass;
		}

		public boolean isVirtualElementEndedTxn() {
			return fVirtualElementEndedTxn;
		}

		public void setfVirtualElementEndedTxn(boolean virtualElementEndedTxn) {
			this.fVirtualElementEndedTxn = virtualElementEndedTxn;
		}

		private IStackElement fRoot;
		private boolean isDownstreamServletTracing = true;
		private boolean isServletTracingInProgress;
		private int fServletStackDepthValue;
		private int fBackendsFoundSoFar;
		/**
		 * List of transaction instances for this thread's transaction.
		 * ADefaultTransactionInstanceProvider appends a start instance and records its index on
		 * the stack element, then later uses that index to pair the end instance with it, so
		 * entries must not be removed or reordered mid-transaction.
		 */
		public final ArrayList transactionInstanceList = new ArrayList(16);
		/**
		 * Scratch map for putInCache and getFromCache, paired with fCacheWatchdog, which records
		 * whether it may hold entries.
		 */
		private final HashMap fCache = new HashMap(4);
		private boolean fCacheWatchdog;
		private final HashSet fErrorsSeenInThisTxn = new HashSet(2);
		private IBizTrx fBizTrx;
		private boolean fAborted = false;
		public Object startComponent;
		private ITransactionElement fFirstElement;
		/**
		 * Set by popFromOldAPI after it tears down a finished or aborted root;
		 * IBlameStack_tearDown consumes and resets it, and clear() does not.
		 */
		private boolean fVirtualElementEndedTxn = false; 
		TransactionCollectStatus tcs;
		private Map.Entry[] fPendingFilterArray = null;
		private Object[] fPendingFilterStatusArray = null;
		private ITransactionTraceFilter[] fTailFilterArray = null;
		private StallPoint fStallPoint;
		private int hashcode;
		/**
		 * When non-null, boundary set and unset calls are forwarded to it and vetoes are tracked;
		 * when null, only fFrontendString and fBackendString are updated. clear() does not reset
		 * it.
		 */
		private volatile BoundaryBlameStack fBoundaryBlameStack;
		private String fFrontendString;
		private String fBackendString;
		private final InvocationData.InvocationDataThreadLocal fInvocationDataThreadLocal;
		private boolean fCorrelationIdWasInvoked;
		private List fInvocationDatasFromWebServices = new ArrayList(1);
		private InvocationData.ServletSupportClass fServletSupport;
		/**
		 * Set by popPlaceholder when a placeholder root ends the transaction; like
		 * fVirtualElementEndedTxn, it survives clear() until IBlameStack_tearDown resets it.
		 */
		private boolean fCrossProcessElementEndedTxn = false;
		private boolean fTriggerHeadFilterPass;
		
		public void disableDownstreamServletTracing(){ isDownstreamServletTracing = false; }
		public void enableDownstreamServletTracing  (){ isDownstreamServletTracing = true; }
		public boolean isDownstreamServletTracing () { return isDownstreamServletTracing; }

		public void clearServletTracingInProgress() {isServletTracingInProgress = false; }
		public void setServletTracingInProgress() {isServletTracingInProgress = true; }
		public boolean isServletTracingInProgress() { return isServletTracingInProgress; }

		public int getStackDepthValue() { return fServletStackDepthValue; }
		/**
		 * Unbounded counter: callers must pair increments and decrements, and clear() resets it to
		 * 0.
		 */
		public void incrementStackDepth() {fServletStackDepthValue++;	}
		public void decrementStackDepth() {	fServletStackDepthValue--;	}

		public void setRoot(IStackElement root) { fRoot = root; }
		public IStackElement getRoot() { return fRoot; }

		public void increaseBackendCount() { fBackendsFoundSoFar++; }
		public void decreaseBackendCount()  { fBackendsFoundSoFar--; }
		public int getBackendsFoundSoFar() {return fBackendsFoundSoFar;	}
		
		public IBizTrx getBizTrx() { return fBizTrx; }

		public void setBizTrx(IBizTrx bizTrx) { fBizTrx = bizTrx; }

		public HashSet getErrorsSeenInThisTxn() { return fErrorsSeenInThisTxn; }
		public List getTransactionInstanceList() { return transactionInstanceList; }

		public boolean isTransactionAborted() { return fAborted; }
		public void setAborted() { fAborted = true;	}
		public void setNotAborted() { fAborted = false;	}

		/**
		 * Setting the watchdog tells clear() that the map needs emptying.
		 */
		public Object putInCache(Object key, Object value) { fCacheWatchdog = true; return fCache.put(key, value); }
		public Object getFromCache(Object key) { return fCache.get(key); }

		public TransactionCollectStatus getTransactionCollectionStatus() { return tcs; }
		/**
		 * Links the status back to this cache before storing it, so tcs must be non-null; clear()
		 * does not drop this reference.
		 */
		public void setTransactionCollectStatus(
				TransactionCollectStatus tcs) { tcs.setTransactionCache(this); this.tcs = tcs; }

		public void setStartTransactionElement(ITransactionElement element) { fFirstElement = element; }
		public ITransactionElement getStartTransactionElement() { return fFirstElement; }

		public Map.Entry[] getPendingFilterArray() { return fPendingFilterArray; }
		public Object[] getPendingFilterStatusArray() {	return fPendingFilterStatusArray; }
		public void setPendingFilterArray(Map.Entry[] pendingFilterArray, Object[] pendingFilterStatusArray) {
			fPendingFilterArray = pendingFilterArray; fPendingFilterStatusArray = pendingFilterStatusArray; 	
		}

		public ITransactionTraceFilter[] getfTailFilterArray() { return fTailFilterArray; }
		public void setfTailFilterArray( ITransactionTraceFilter[] fTailFilterArray) {
			this.fTailFilterArray = fTailFilterArray;
		}

		public IStallPoint getStallPoint() { return fStallPoint; }

		public int getThreadHashCode() { return hashcode;	}

		public void setBoundaryBlameStack(BoundaryBlameStack boundaryBlameStack) { fBoundaryBlameStack = boundaryBlameStack;	}
		public void signalNewFrontend(String fHeadNode) { fFrontendString = fHeadNode; }
		public void signalNewBackend(String fEndNode) { fBackendString = fEndNode; }
		/**
		 * With a boundary stack attached, the frontend is forwarded. If it equals the string last
		 * given to signalNewFrontend, it is also recorded as vetoed in errors; for example
		 * signalNewFrontend("A") then setFrontBoundary("A") adds the veto. frontend must be
		 * non-null in that branch because equals is called on it. Without a boundary stack the
		 * string is only remembered.
		 */
		public void setFrontBoundary(String frontend) 
		{ 
			if (fBoundaryBlameStack != null)
			{
				fBoundaryBlameStack.setFrontBoundary(frontend);
				if (frontend.equals(fFrontendString))
				{
					fBoundaryBlameStack.addVetoedFrontendInErrors(frontend);
				}
			}
			else
			{
				fFrontendString = frontend; 
			}
		}
		/**
		 * Backend mirror of setFrontBoundary: it forwards the backend and vetoes it in errors when
		 * it matches the one last given to signalNewBackend.
		 */
		public void setEndBoundary(String backend)
		{
			if (fBoundaryBlameStack != null)
			{
				fBoundaryBlameStack.setEndBoundary(backend);
				if (backend.equals(fBackendString))
				{
					fBoundaryBlameStack.addVetoedBackendInErrors(backend);
				}
			}
			else
			{
				fBackendString = backend;
			}
		}
		/**
		 * With a boundary stack, the vetoed frontend is removed only when no frontend string is
		 * recorded, which is the case after signalFrontendPopped has nulled it; this branch itself
		 * leaves fFrontendString unchanged. Without a boundary stack it just forgets the frontend.
		 */
		public void unsetFrontBoundary(String frontend) 
		{ 
			if (fBoundaryBlameStack != null)
			{
				fBoundaryBlameStack.unsetFrontBoundary(frontend);
				if (fFrontendString == null)
				{
					fBoundaryBlameStack.removeVetoedFrontendInErrors();
				}
			}
			else
			{
				fFrontendString = null; 
			} 
		}
		/**
		 * Backend counterpart of unsetFrontBoundary; the veto is removed only once
		 * signalBackendPopped has cleared fBackendString.
		 */
		public void unsetEndBoundary(String backend)
		{ 
			if (fBoundaryBlameStack != null)
			{
				fBoundaryBlameStack.unsetEndBoundary(backend);
				if (fBackendString == null)
				{
					fBoundaryBlameStack.removeVetoedBackendInErrors();
				}
			}
			else
			{
				fBackendString = null;
			}
		}
		public String getFrontend() { return fFrontendString; }
		public String getBackend() { return fBackendString; }
		/**
		 * The popped name is ignored: any popped frontend clears the recorded one.
		 */
		public void signalFrontendPopped(String fHeadNode) { fFrontendString = null; }
		public void signalBackendPopped(String fEndNode) { fBackendString = null; }
		/**
		 * A backend counts as active whenever a backend string is recorded, whichever path set it.
		 */
		public boolean isInBackend() { return fBackendString != null; }
		
		public boolean fHasAlreadyCheckedAppMapLazyName;
		/**
		 * Counts an error only when a boundary stack is attached; otherwise the call does nothing.
		 */
		public void incrementErrorMetric() {
			if (fBoundaryBlameStack != null)
			{
				fBoundaryBlameStack.noteBoundaryError();
			}
		}
		public void setCorrelationIdWasInvoked() {
			fCorrelationIdWasInvoked = true;
		}

		public boolean isCorrelationIdWasInvoked() {
			return fCorrelationIdWasInvoked;
		}
		public void addStackElementForNotificationOnCrossCorrelation(
				InvocationData data) {
			fInvocationDatasFromWebServices.add(data);	
		}
		
		/**
		 * Marks every registered InvocationData as having a new cursor; the key is not used.
		 * Entries come from addStackElementForNotificationOnCrossCorrelation and are dropped by
		 * clear().
		 */
		public void notifyStackElementOfNewCrossCorrelation(Object key) {			
			for (Iterator i =  fInvocationDatasFromWebServices.iterator(); i.hasNext();){
				IStackElement element = (IStackElement) i.next();
				if (element instanceof InvocationData){
					((InvocationData)element).setHasNewCursor();
				}
			}			
		}

		public InvocationData.InvocationDataThreadLocal getInvocationDataThreadLocal() {
			return fInvocationDataThreadLocal;
		}

		public boolean isCrossCorrelationElementEndedTxn() {
			return fCrossProcessElementEndedTxn;
		}

		public void setfCrossCorrelationElementEndedTxn(
				boolean crossCorrelationElementEndedTxn) {
			this.fCrossProcessElementEndedTxn = crossCorrelationElementEndedTxn;
		}

		/**
		 * The first call wins: later supports are ignored until clear() resets the field to null.
		 */
		public void setServletSupport(InvocationData.ServletSupportClass support) {
			if (fServletSupport == null){
				fServletSupport = support;
			}
		}
		
		public InvocationData.ServletSupportClass getServletSupport(){
			return fServletSupport;
		}
	}
	
	/**
	 * Extra data attached to one stack element through the cursor's decoration map.
	 * addParameterCallbacks copies the stored parameters into an element's parameter map and runs
	 * the queued callbacks against it.
	 */
	static class StackDecoration 
	{
		final ConcurrentHashMap parameters = new ConcurrentHashMap();
		final ConcurrentLinkedQueue callbacks = new ConcurrentLinkedQueue();
	}
	
	/**
	 * One per thread, created by the stack ThreadLocal. data is the top of the virtual stack,
	 * decoration maps stack elements to StackDecoration, and transactionCache holds the thread's
	 * transaction state. decorationWatchdog records whether the decoration map may hold entries,
	 * so tearDownMe can skip clearing it.
	 */
	static class VirtualStackCursor implements ITransactionCacheProvider
	{
	  public volatile boolean isCurrent;
	  public volatile boolean decorationWatchdog;
	  volatile IStackElement data;
	  final ConcurrentHashMap decoration;
	  final TransactionCache transactionCache;
	  public VirtualStackCursor()
	  {
		  super();
		  decoration = new ConcurrentHashMap();
		  transactionCache = new TransactionCache();
	  }
	public ITransactionCache getCurrentCache() {
		return transactionCache;
	}
	public IStackElement getTopOfStack() {
		return data;
	}
	/**
	 * Full reset used by VirtualStack.clear(); unlike tearDownMe, it clears isCurrent and empties
	 * the decoration map unconditionally.
	 */
	public void clear()
	{
		isCurrent = false;
		decorationWatchdog = false;
		data = null;
		decoration.clear();
		transactionCache.clear();
	}
	}
	
	/**
	 * Top of the per-thread app map stack: the current InvocationData and its cross-correlation
	 * string provider. Lower entries are reached through InvocationData.getAppMapParent, so only
	 * the top is stored here.
	 */
	public static class AppMapCursor 
	{
		public volatile InvocationData data;
		public CrossCorrelationStringParameterProvider provider;
		public void clear()
		{
			data  = null; provider = null;
		}
	}
	
	/**
	 * Lazily creates one cursor per thread. Teardown resets the value in place, and it is then
	 * reused, so its cache and decoration map live on with the thread.
	 */
	final static ThreadLocal stack = new ThreadLocal()
	{
		public VirtualStackCursor initialValue() { return new VirtualStackCursor(); }
	};
	
	final static ThreadLocal appMapStack = new ThreadLocal()
	{
		public AppMapCursor initialValue() { return new AppMapCursor(); }
	};
	
	/**
	 * Used when an InvocationData refuses a new parent: the wrapper carries the parent link
	 * instead. The cursor comes from the data's own virtual cursor if set, otherwise from the
	 * current thread. On an aborted transaction nothing is pushed and the shared aborted element
	 * is returned. Otherwise the wrapper becomes top and the previous top is returned; that is
	 * null on an empty stack, since this path neither sets a root nor returns the start marker.
	 */
	private static final IStackElement push(WrappedInvocationData wrappedData)
	{
		InvocationData data = wrappedData.getInvocationData();
		VirtualStackCursor cursor = (VirtualStackCursor) data.getVirtualCursor();	
		if (cursor == null)
		{
			cursor = (VirtualStackCursor) stack.get();
		}
		if (cursor.transactionCache.isTransactionAborted())
		{
			return AbortedStackElement.getInstance();
		}
		IStackElement previous = cursor.data;
		wrappedData.setParent(previous);
		cursor.data = wrappedData;
		if (previous != null && previous != wrappedData)
		{
    	    previous.setNotTop(true);
    	    wrappedData.setNotTop(false);
			return previous;
		}
		return previous;
	}
	
	/**
	 * Pushes data and returns the previous top, or StartTransactionStackElement when data became
	 * the root, or the aborted element when the transaction is aborted. Re-pushing the element
	 * already on top skips setParent and returns the element itself. If setParent rejects the
	 * link, the push is redone with a WrappedInvocationData. Example: on an empty stack, if A
	 * accepts a null parent, pushing A sets the root, marks A as starting the transaction and
	 * returns the start marker; pushing B then flags A as not top and returns A.
	 */
	public static final IStackElement push(InvocationData data)
	{
		VirtualStackCursor cursor = (VirtualStackCursor) data.getVirtualCursor();
		if (cursor == null)
		{
			cursor = (VirtualStackCursor) stack.get();
		}
		if (cursor.transactionCache.isTransactionAborted())
		{
			return AbortedStackElement.getInstance();
		}
		IStackElement previous = cursor.data;
		// setParent is skipped when data is already on top, so the element is not linked as its
		// own parent.
		if (previous == data || data.setParent(previous))
		{
		    cursor.data = data;
		    if (previous != null && previous != data)
		    {
    	        previous.setNotTop(true);
		        data.setNotTop(false);
				return previous;
		    }
		    else if (previous == null)
		    {
		    	cursor.transactionCache.setRoot(data);
		    	data.setStartedTransaction();
		    }
	    	return previous == null ? StartTransactionStackElement.getInstance() : previous;
		}
		else
		{
			return push(new WrappedInvocationData(data));
		}
	}
	
	/**
	 * Makes data the app map top. It links data to the previous top and provider unless the same
	 * data is pushed again, which would make it its own parent; popAppMap later restores the saved
	 * pair.
	 */
	public static final void pushAppMap(CrossCorrelationStringParameterProvider provider, InvocationData data)
	{
		AppMapCursor cursor = (AppMapCursor) appMapStack.get();
		InvocationData previous = cursor.data;
		CrossCorrelationStringParameterProvider previousProvider = cursor.provider;
		if (previous != data)
		{
			data.setAppMapParent(previousProvider, previous);
		}
	    cursor.data = data;
	    cursor.provider = provider;
	}
	
	/**
	 * Full teardown for the current thread: resets both cursors, then asks the agent's component
	 * tracer to tear down if an agent has been set.
	 */
	public static final void tearDown()
	{
		tearDownMe();
		attemptIBlameStack_tearDown();
	}

	private static void attemptIBlameStack_tearDown() 
	{
		if (fAgent != null)
		{
			fAgent.IAgent_getComponentTracer().teardown();
		}
	}
	
	/**
	 * Resets the current thread's cursors in place without touching isCurrent. The decoration map
	 * is cleared only when a decoration was added since the last teardown, and the cache's clear()
	 * keeps the ended-transaction flags for IBlameStack_tearDown.
	 */
	private static final void tearDownMe()
	{
		VirtualStackCursor cursor = (VirtualStackCursor) stack.get();
		cursor.data = null;
		if (cursor.decorationWatchdog)
		{
			cursor.decoration.clear();
		}
		cursor.decorationWatchdog = false;
		cursor.transactionCache.clear();
		
		AppMapCursor appCursor = (AppMapCursor) appMapStack.get();
		appCursor.data = null;
		appCursor.provider = null;
		
		
	}
	 
    /**
     * Unwinds one InvocationData frame; an element whose parent is itself is left alone. If the
     * top is a wrapper, data was pushed through WrappedInvocationData, so the wrapper is popped
     * instead. Otherwise the parent becomes top and inherits data's transaction cursor, so the
     * parent continues from where the child's transitions ended. The pop does not check that data
     * is the current top.
     */
    public static final void pop(InvocationData data)
    {
    	IStackElement parent = data.getParent(); 
    	if (parent != data)
    	{
    		VirtualStackCursor cursor = (VirtualStackCursor) data.getVirtualCursor();
    		if (cursor == null)
    		{
    			cursor = (VirtualStackCursor) stack.get();
    		}
    		IStackElement element = cursor.data;
    		if (element != null && element instanceof WrappedInvocationData)
    		{
    			pop((WrappedInvocationData) element);
    			return;
    		}
    		cursor.data = parent;
    		if (parent != null)
    		{
    			parent.setCursor(data.getCursor());
    			parent.setNotTop(false);
    			data.setNotTop(true);
    			// If the inherited cursor belongs to a placeholder, the placeholder frame now on
    			// top is closed as well through popPlaceholder.
    			if (parent.getCursor() instanceof IPlaceholderElement){
					popPlaceholder("end", ((IPlaceholderElement)parent.getCursor()).getProvider());
    			}
    		}
    	}
    }

    /**
     * Same unwinding for a wrapper. Both the cursor and the transaction cursor handed to the
     * parent come from the wrapped InvocationData, not from the wrapper.
     */
    private static final void pop(WrappedInvocationData wrappedData)
    {
    	IStackElement parent = wrappedData.getParent(); 
    	InvocationData data = wrappedData.getInvocationData();
    	if (parent != wrappedData)
    	{
    		VirtualStackCursor cursor = (VirtualStackCursor) data.getVirtualCursor();
    		if (cursor == null)
    		{
    			cursor = (VirtualStackCursor) stack.get();
    		}
    		cursor.data = parent;
    		if (parent != null)
    		{
    			parent.setCursor(data.getCursor());
    			parent.setNotTop(false);
    			wrappedData.setNotTop(true);
    			if (parent.getCursor() instanceof IPlaceholderElement){
					popPlaceholder("end", ((IPlaceholderElement)parent.getCursor()).getProvider());
    			}
    		}
    	}
    }

    /**
     * Pops only when data is the current app map top, restoring its saved parent and provider. A
     * non-matching pop is ignored, so an out-of-order pop leaves the app map stack as it is.
     */
    public static final void popAppMap(InvocationData data)
    {
    	AppMapCursor cursor = (AppMapCursor) appMapStack.get();
    	if (cursor.data == data)
    	{
    	    cursor.data = data.getAppMapParent();
    	    cursor.provider = data.getCrossProcessStringParentProvider();
    	}
    }
    
    /**
     * Top of the current thread's virtual stack, or null when the stack is empty.
     */
    public static final IStackElement peek()
    {
    	return ((VirtualStackCursor)stack.get()).data;
    }
    
    public static final InvocationData peekAppMap()
    {
    	return ((AppMapCursor) appMapStack.get()).data;
    }
    /**
     * Transaction element built for legacy components. It has no metrics repositories, probe
     * information or map names, blame status 0 and fixed flag and limit values.
     */
    private static class WilyBridgeTransactionElement extends WilyTransactionElement
	{
		private WilyBridgeTransactionElement(Object key, String componentName,
				int blameStatus, boolean isStartTrace, ITransactionElement parent,
				IBlameTransactionElement previous, IBlameTransactionElement start,
				Map agentMetrics, IRepository timerDataStructure, IRepository perIntervalDataStructure, IRepository concurrentInvocationDataStructure, IRepository errorsDataStructure, IRepository stallsDataStructure, ProbeInformation info,
				String nodeType, String ownerType, String appMapName, String btcMapName, String nodeLevel, String boundaryType)
			{
				super(key, componentName, blameStatus, isStartTrace, parent, previous, start, agentMetrics, timerDataStructure, perIntervalDataStructure, concurrentInvocationDataStructure, errorsDataStructure, stallsDataStructure, info, false, false, Long.MAX_VALUE);
			}
		
		/**
		 * The component name serves as both the key and the component name.
		 */
		public WilyBridgeTransactionElement(String component,
				boolean isStartTrace, ITransactionElement parent,
				IBlameTransactionElement previous, IBlameTransactionElement start)
		{
			this(component, component, 0, isStartTrace, parent, previous, start, null, null, null, null, null, null, null, null, null, null, null, null, null);
		}
	}
	
	/**
	 * Element provider handed to WilyTransactionStructure by the legacy push and pop paths and on
	 * a placeholder root's end. It offers no cached element, so getElement returns null. Start
	 * elements are linked to the previous blame point under the parent, and end elements to the
	 * start cursor that the stack element recorded at the given tracer index.
	 */
	private static class ADefaultTransactionElementProvider implements ITransactionElementProvider
	{
		static final ADefaultTransactionElementProvider kInstance = new ADefaultTransactionElementProvider();
		
		public ITransactionElement getElement(Object key, ITransactionElement parent) 
		{
			return null;
		}

		/**
		 * key.toString() becomes the component name, so key must be non-null, and data must
		 * already carry its start cursor from the matching start transition.
		 */
		public ITransactionElement getElementOnEndTrace(Object key, int tracerIndex, IStackElement data, ITransactionElement parent) 
		{
			return new WilyBridgeTransactionElement(key.toString(), false, parent, (IBlameTransactionElement)null, (IBlameTransactionElement) data.getStartCursorAt(tracerIndex));			
		}

		public ITransactionElement getElementOnStartTrace(Object key, int tracerIndex, IStackElement data, ITransactionElement parent) 
		{
			return new WilyBridgeTransactionElement(key.toString(), true, parent, BlamePointTracer.getPreviousBlamePoint(parent), (IBlameTransactionElement)null);
		}
	}
	
	/**
	 * Keeps start and end transaction instances in the current thread's transactionInstanceList.
	 * Example: with three entries present, a start transition appends at index 3 and records 3 on
	 * the stack element. The matching end transition reads 3, fetches that start instance and
	 * appends an end instance holding the elapsed wall clock time at index 4.
	 */
	private static class ADefaultTransactionInstanceProvider implements ITransactionInstanceProvider
	{
		static final ADefaultTransactionInstanceProvider kInstance = new ADefaultTransactionInstanceProvider();
		
		public void offerNewTransactionInstanceElementOnEndTrace(int tracerIndex, IStackElement data, ITransactionElement newElement) 
		{
			List current = ((VirtualStackCursor) stack.get()).transactionCache.transactionInstanceList;
			// A negative recorded position means no start instance is known, and no end instance
			// is added.
			int position = data.getStartInstancePositionAt(tracerIndex);
			if (position >= 0)
			{
				WilyStartTransactionInstance start = (WilyStartTransactionInstance) current.get(position);
				ITransactionInstance instance = new WilyEndTransactionInstance(data.getWallClockElapsedTime(), newElement, start);
				current.add(instance);
			}			
		}

		public void offerNewTransactionInstanceElementOnStartTrace(int tracerIndex, IStackElement data, ITransactionElement newElement) 
		{
			WilyStartTransactionInstance instance = new WilyStartTransactionInstance(data, newElement);
			List current = ((VirtualStackCursor) stack.get()).transactionCache.transactionInstanceList;
			data.setStartInstancePositionAt(current.size(), tracerIndex);
			current.add(instance);
		}
		
		/**
		 * Harvests the finished data only when the structure says transaction instances should be
		 * traced for it.
		 */
		public void suggestEndTrace(int tracerIndex, IStackElement data, ITransactionElement newElement)
		{
			if (WilyTransactionStructure.getInstance().shouldTraceTransactionInstances(data))
			{
				TransactionHarvestHelper.doHarvest(WilyTransactionStructure.getInstance(), data);
			}
		}

		public boolean isActive() 
		{
			return true;
		}
	}
	
	/**
	 * Stack frame for a component pushed through the legacy IBlameStack API, and the base of
	 * placeholder frames. It records wall clock times, the transaction cursor and start cursor,
	 * its thread and transaction cache, a blame snapshot taken at construction, and any socket
	 * transaction elements seen under it. Those socket elements feed stall counters and default
	 * backend metrics. Parent, component name and cache are fixed at construction.
	 */
	public static class VirtualElement implements IStackElement, IOldModeStallSubscriber
	{
		private long fWallClockElapsedTime;
		private long fWallClockFinishTime;
		private final long fWallClockStartTime;
		 private long fWallClockStartTransactionTime;
		private final IStackElement fParent;
		private final String fComponentName;
		private final Thread fThread;
		private String fstallDefaultBackendComponentName;
		private ITransactionElement fStartCursor;
		private volatile ITransactionElement fCursor;
		private volatile boolean fIsStalled;
		private volatile boolean fNotTop;
		private IInvocationDataParameterCallback fCallback;
		private int position;
		private final ITransactionCache fCache;
		private Set fSocketSet;
		private final BlameStackSnapshot snap;
		private volatile BlameStackSnapshot fUsedForStall;
		private Map fDataStorage = new HashMap(4);
		
		/**
		 * A child inherits the parent's thread, falling back to the current thread, and the
		 * parent's transaction cursor; a root uses the current thread and starts with no cursor.
		 * Times start at -1, meaning not yet set, and the snapshot reflects the frontend recorded
		 * in the cache at push time.
		 */
		private VirtualElement(String componentName, IStackElement parent, ITransactionCache cache)
		{
			super();
			fComponentName = componentName;
			fParent = parent;
			fCache = cache;
			if (fParent == null)
			{
				fThread = Thread.currentThread();
			}
			else
			{
				Thread t = fParent.getMyThread();
				if (t == null)
				{
					t = Thread.currentThread();
				}
				fThread = t;
				fCursor = fParent.getCursor();
			}
			fWallClockStartTime = MasterClock.currentTimeMillis();
			fWallClockStartTransactionTime = -1;
			fWallClockFinishTime = -1;
			fWallClockElapsedTime = -1;
			snap = computeSnapshot();
		}

		/**
		 * Returns the empty snapshot unless the cache has a frontend; in that case the snapshot
		 * holds just that frontend on top of the empty one.
		 */
		private BlameStackSnapshot computeSnapshot() 
		{    
			BlameStackSnapshot result = BlameStackSnapshot.kEmptyBlameStackSnapshot;
			if (fCache.getFrontend() != null)
			{
				result = BlameStackSnapshot.getBlameStackSnapshot(BlameStackSnapshot.kEmptyBlameStackSnapshot, fCache.getFrontend());
			}
			return result;
		}

		public Object get(String name)
		{
			return fDataStorage.get(name);
		}
		
		public Object put(String name, Object value)
		{
			return fDataStorage.put(name, value);
		}

		
		/**
		 * @return Returns the componentName.
		 */
		public String getComponentName() {
			return fComponentName;
		}

		public ITransactionElement getCursor() {
			return fCursor;
		}

		public Iterator getStartCursorsIterator() {
			return Arrays.asList(new ITransactionElement[] {fStartCursor}).iterator();
		}

		public Thread getMyThread() {
			return fThread;
		}

		public IStackElement getParent() {
			return fParent;
		}

		public ITransactionElement getStartCursorAt(int tracerIndex) 
		{
			return fStartCursor;

		}

		public int getStartCursorsCount() 
		{
			return 1;
		}

		/**
		 * Computed on the first call and cached. If no finish time was set, reading it stamps the
		 * current time, which then freezes both values. Example: start 1000 and finish 1250 give
		 * 250 on every later call. popFromOldAPI sets the finish time before default backend
		 * metrics read this value.
		 */
		public long getWallClockElapsedTime() 
		{
			if (fWallClockElapsedTime < 0)
			{
				fWallClockElapsedTime = getWallClockFinishTime() - getWallClockStartTime();
			}
			return fWallClockElapsedTime;
		}

		public long getWallClockFinishTime() 
		{
			if (fWallClockFinishTime < 0)
			{
				setWallClockFinishTime(MasterClock.currentTimeMillis());
			}
			return fWallClockFinishTime;
		}

		public long getWallClockStartTime() {
			return fWallClockStartTime;
		}

		public void setWallClockFinishTime(long value) {
			fWallClockFinishTime = value;
		}

		public boolean hasInvocationThrownException() {
			return false;
		}

		public boolean isNotTop() {
			return fNotTop;
		}

		public boolean isStalled() {
			return fIsStalled;
		}

		public void unsetStalled() {
			fIsStalled = false;
		}

		public void setEndCursor(ITransactionElement cursor) 
		{
		}


		/**
		 * @param b flag
		 */
		public void setNotTop(boolean b) {
			fNotTop = b;
		}

		/**
		 * Only cross-process callbacks are kept; any other callback type is dropped without error,
		 * and a later accepted callback replaces an earlier one.
		 */
		public void setParameterCallback(IInvocationDataParameterCallback invocationDataCallback) 
		{
			if (invocationDataCallback instanceof ICrossProcessCallback)
			{
				fCallback = invocationDataCallback;
			}
		}

		public void setStalled() 
		{
			fIsStalled = true;
		}

		public void addParameterCallbacks(Map parameters) 
		{
			if (fCallback != null)
			{
				ICrossProcessCallback callback = (ICrossProcessCallback) fCallback;
				callback.IInvocationDataParameterCallback_addParameters(this, parameters);
			}
		}

		public void setCursor(ITransactionElement cursor) {
			fCursor = cursor;
		}

		public void setStartCursor(ITransactionElement cursor) {
			fStartCursor = cursor;
		}

		/**
		 * Stamps the transaction start only on the first call, so later calls keep the earliest
		 * value.
		 */
		public void markStartTransaction()
		{
			if (fWallClockStartTransactionTime < 0)
			{
				fWallClockStartTransactionTime = MasterClock.currentTimeMillis();
			}
		}

		public boolean hasFrontBoundary()
		{
			return fCache.getFrontend() != null;
		}

		public ITransactionElement getLastFrontendCursor()
		{
			return null;
		}

		public void setLastFrontendCursor(ITransactionElement frontendCursor) 
		{
		}

		/**
		 * The single stored position serves every tracer index, matching getStartCursorsCount
		 * returning 1.
		 */
		public void setStartInstancePositionAt(int pos, int tracerIndex) 
		{
			position = pos;
		}

		public int getStartInstancePositionAt(int tracerIndex) 
		{
			return position;
		}

		public Map getParameterCallbacks(Map parameters)
		{
			addParameterCallbacks(parameters);
			return parameters;
		}

		/**
		 * Reads the current thread's list rather than fCache, so it gives this element's list only
		 * when called on the thread that owns its stack.
		 */
		public List getTransactionInstanceList() 
		{
			return ((VirtualStackCursor) stack.get()).transactionCache.transactionInstanceList;
		}
		
		/**
		 * Aborted when the cache says so or when the transaction cursor reports isNotValid. With
		 * no cache only the cursor is consulted, and a null cursor counts as not aborted.
		 */
		public boolean isTransactionAborted()
		{
			if (fCache == null)
			{
				if (fCursor == null)
				{
					return false;
				}
				return fCursor.isNotValid();
			}
			else if (fCache.isTransactionAborted())
			{
				return true;
			}
			else
			{
				if (fCursor == null)
				{
					return false;
				}
				return fCursor.isNotValid();
			}
		}

		public TransactionCollectStatus getTransactionCollectionStatus() 
		{
			return fCache.getTransactionCollectionStatus();
		}

		public void setTransactionCollectStatus(TransactionCollectStatus tcs) 
		{
			fCache.setTransactionCollectStatus(tcs);
		}

		public ITransactionElement getStartTransactionElement() 
		{
			return fCache.getStartTransactionElement();
		}

		public void setStartTransactionElement(ITransactionElement element) 
		{
			fCache.setStartTransactionElement(element);
		}

		public IStallPoint getStallPoint() 
		{
			return fCache.getStallPoint();
		}

		/**
		 * The stall snapshot is computed on the first call and then reused, so later backend or
		 * socket changes do not alter it; getSubscriptionStallAccumulator recomputes it on every
		 * call instead.
		 */
		public BlameStackSnapshot getBlameSnapshot() 
		{
			if (fUsedForStall == null)
			{
				fUsedForStall = computeStallSnapshot();
			}
			return fUsedForStall;
		}

		/**
		 * Chooses which stall counter this element reports to. When the element stalled itself,
		 * the counter is the socket default backend name if one was seen, otherwise
		 * "<component>:Stall Count". When it is the cache's current frontend or backend, its own
		 * stall count is used. Otherwise the socket default backend counter is used, or null when
		 * there is none, meaning no accumulator. Example: component "Servlet" stalling itself with
		 * no sockets yields "Servlet:Stall Count".
		 */
		public IIntegerFluctuatingCounterDataAccumulatorWrapper getSubscriptionStallAccumulator(boolean isStalledItself) 
		{
			final BlameStackSnapshot fUsedForStallLocal = computeStallSnapshot();
			if (isStalledItself)
			{
				if (fstallDefaultBackendComponentName != null)
				{
					// The accumulator is looked up from the agent on each getAccumulator call,
					// while the snapshot is the one computed when the wrapper was built.
					return new IIntegerFluctuatingCounterDataAccumulatorWrapper() {
					
						public IIntegerFluctuatingCounterDataAccumulator getAccumulator() 
						{
							return fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(fstallDefaultBackendComponentName);
						}
					
						public BlameStackSnapshot getSnapshot()
						{
							return fUsedForStallLocal;
						}};
				}
				else
				{
					return new IIntegerFluctuatingCounterDataAccumulatorWrapper() 
					{
						
						public IIntegerFluctuatingCounterDataAccumulator getAccumulator() 
						{
							return fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(getStallComponentName());
						}
					
						public BlameStackSnapshot getSnapshot()
						{
							return fUsedForStallLocal;
						}};
				}
			}
			else if (fComponentName.equals(fCache.getFrontend()) || fComponentName.equals(fCache.getBackend()))
			{
				return new IIntegerFluctuatingCounterDataAccumulatorWrapper() 
				{
					public IIntegerFluctuatingCounterDataAccumulator getAccumulator() 
					{
						return fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(getStallComponentName());
					}
				
					public BlameStackSnapshot getSnapshot()
					{
						return fUsedForStallLocal;
					}};
			}
			else
			{
				if (fstallDefaultBackendComponentName != null)
				{
					return new IIntegerFluctuatingCounterDataAccumulatorWrapper() 
					{	
						public IIntegerFluctuatingCounterDataAccumulator getAccumulator() 
						{
							return fAgent.IAgent_getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(fstallDefaultBackendComponentName);
						}
					
						public BlameStackSnapshot getSnapshot()
						{
							return fUsedForStallLocal;
						}};
				}
				else
				{
					return null;
				}
			}
		}

		/**
		 * Builds the stall counter name from the component name, with the same ":Stall Count"
		 * suffix that addAppMapSocketCursor uses for socket backends.
		 */
		private String getStallComponentName() 
		{
			return new WilyStringBuilder(128).append(fComponentName).append(":").append("Stall Count").toString();
		}

		/**
		 * Returns the empty snapshot if there was no frontend at push time. It is also empty when
		 * this element is neither the current backend nor has a socket default backend; otherwise
		 * it is the construction snapshot.
		 */
		private  BlameStackSnapshot computeStallSnapshot() 
		{
		    if (snap == BlameStackSnapshot.kEmptyBlameStackSnapshot)
		    {
		    	return snap;
		    }
			else if (!fComponentName.equals(fCache.getBackend()) && fstallDefaultBackendComponentName == null)
			{
				return BlameStackSnapshot.kEmptyBlameStackSnapshot;
			}
			return snap;
		}
		
		/**
		 * Remembers socket elements for default backend metrics on pop, and the most recently
		 * added one names the stall counter. result must be a SocketTransactionElement because of
		 * the cast.
		 */
		public void addAppMapSocketCursor(ITransactionElement result) 
		{
			if (fSocketSet == null)
			{
				fSocketSet = new HashSet(2);
			}
			fSocketSet.add(result);
			fstallDefaultBackendComponentName = new StringBuilder().append(((SocketTransactionElement) result).getComponentName()).append(":").append("Stall Count").toString();		
		}

		/**
		 * Returns null when no socket was recorded; updateDefaultBackendMetrics checks for that.
		 */
		public Iterator getAppMapSocketCursors() {
			if (fSocketSet != null)
		    {
				return fSocketSet.iterator();
			}
			return null;
		}

		public void notifyStackElementOfNewCrossCorrelation(Object key) {
			fCache.notifyStackElementOfNewCrossCorrelation(key);
		}
	}
	
	/**
	 * Identity token: the map component methods act only when handed this exact instance and
	 * ignore any other stack type.
	 */
	public static IStackType kStackType = new IStackType()
	{

	};
	
	//assumes newTopElement == cursor.data
	private static void addParamToDecoration(IComponentParameterCallback callback, IStackElement newTopElement, VirtualStackCursor cursor) 
	{
		// Looks up an existing decoration for the element or creates one, queues the callback on
		// it, and registers it under cursor.data with putIfAbsent. If a decoration is already
		// registered there, the callback is also queued on that one. Setting the watchdog makes
		// tearDownMe clear the map.
		StackDecoration sd = (StackDecoration) cursor.decoration.get(newTopElement);
		if (sd == null)
		{
			sd = new StackDecoration();
		}
		sd.callbacks.offer(callback);
		StackDecoration alreadyExisting  = (StackDecoration) cursor.decoration.putIfAbsent(cursor.data, sd);
		StackDecoration newSD = (StackDecoration) cursor.decoration.get(cursor.data);
		if (alreadyExisting != null)
		{
			alreadyExisting.callbacks.offer(callback);
		}
		cursor.decorationWatchdog = true;
	}
	
	//assumes newTopElement == cursor.data
		private static void addParamToDecoration(String paramName, String paramValue, IStackElement newTopElement, VirtualStackCursor cursor) 
		{
			// Same get-or-create and putIfAbsent pattern for a single parameter. Putting the same
			// name again just overwrites its value, and both name and value must be non-null
			// because ConcurrentHashMap rejects nulls.
			StackDecoration sd = (StackDecoration) cursor.decoration.get(newTopElement);
			if (sd == null)
			{
				sd = new StackDecoration();
			}
			sd.parameters.put(paramName, paramValue);
			StackDecoration alreadyExisting  = (StackDecoration) cursor.decoration.putIfAbsent(cursor.data, sd);
			if (alreadyExisting != null)
			{
				alreadyExisting.parameters.put(paramName, paramValue);
			}
			cursor.decorationWatchdog = true;
		}

	/**
	 * Sets the flag before logging, so later legacy calls skip this block. It then logs the
	 * warning lines and writes the current thread's stack trace at debug level, so the calling
	 * tracer's frames appear in the log.
	 */
	private void giveMixedModeWarning()
	{
		sIsMixedModeWarningGiven  = true;
		fAgent.IAgent_getModuleFeedback().warn(kModule, "An agent tracer using legacy APIs has been detected.");
		fAgent.IAgent_getModuleFeedback().warn(kModule, "Running legacy tracers with the agent in new mode is not recommended.");
		fAgent.IAgent_getModuleFeedback().warn(kModule, "Please contact support who can refer you to documentation on how to upgrade your legacy tracers.");
		fAgent.IAgent_getModuleFeedback().warn(kModule, "In the interim, please configure the agent to use legacy mode or use the pre-configured version of the legacy agent package.");
		fAgent.IAgent_getModuleFeedback().warn(kModule, "For example, the legacy package for the Oracle WebLogic agent on UNIX is IntroscopeAgentFiles-Legacy-NoInstallerx.x.x.xweblogic.unix.tar");
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		for (int i = 0; i < stackTrace.length; i++)
		{
			fAgent.IAgent_getModuleFeedback().debug(kModule, Thread.currentThread().getStackTrace()[i].toString());
		}
	}
	
	/**
	 * Legacy entry point: warns about legacy tracers once, then pushes a VirtualElement for
	 * component with the callback attached as a decoration.
	 */
	public void IBlameStack_addComponent(String component, IComponentParameterCallback callback) 
	{
		if (!sIsMixedModeWarningGiven)
		{
			giveMixedModeWarning();
		}
		pushFromOldAPI(component, callback);
	}

	/**
	 * Legacy push with no extra data.
	 */
	public void IBlameStack_addComponent(String component) 
	{
		if (!sIsMixedModeWarningGiven)
		{
			giveMixedModeWarning();
		}
		pushFromOldAPI(component);
	}

	/**
	 * Legacy push with one parameter attached to the new frame's decoration.
	 */
	public void IBlameStack_addComponent(String component, String paramName, String paramValue)
	{
		if (!sIsMixedModeWarningGiven)
		{
			giveMixedModeWarning();
		}
		pushFromOldAPI(component, paramName, paramValue);
	}

	/**
	 * Attaches a parameter to the current top frame; on an empty stack the call is silently
	 * ignored. It uses the same get-or-create and putIfAbsent pattern as addParamToDecoration.
	 */
	public void IBlameStack_addExtraParameter(String paramName, String paramValue) 
	{
		VirtualStackCursor cursor = (VirtualStackCursor) stack.get();
		if (cursor.data != null)
		{
			StackDecoration sd = (StackDecoration) cursor.decoration.get(cursor.data);
			if (sd == null)
			{
				sd = new StackDecoration();
			}
			sd.parameters.put(paramName, paramValue);
			StackDecoration alreadyExisting  = (StackDecoration) cursor.decoration.putIfAbsent(cursor.data, sd);
			if (alreadyExisting != null)
			{
				alreadyExisting.parameters.put(paramName, paramValue);
			}
			cursor.decorationWatchdog = true;
		}
	}

	/**
	 * No snapshot is offered to legacy callers here; the result is null.
	 */
	public BlameStackSnapshot IBlameStack_getSnapshot(String componentName) 
	{
		return null;
	}

	public boolean IBlameStack_isEmpty() 
	{
		return ((VirtualStackCursor) stack.get()).data == null;
	}

	/**
	 * Legacy pop: component must name the frame on top, or the transaction is aborted.
	 */
	public void IBlameStack_removeComponent(String component) 
	{
		popFromOldAPI(component);
	}

	/**
	 * Resets the thread's stack first. The ended-transaction flags survive TransactionCache.clear,
	 * so they are read afterwards. When a legacy or placeholder root ended the transaction, the
	 * cross-process data cache is invalidated and both flags are reset. Unlike tearDown, the
	 * component tracer is not torn down here.
	 */
	public void IBlameStack_tearDown() 
	{
		tearDownMe();
		TransactionCache transactionCache = getTransactionCache();
		if(transactionCache.isVirtualElementEndedTxn() || transactionCache.isCrossCorrelationElementEndedTxn()){
			CrossProcessCorrelationAdmin.invalidateCrossProcessDataCache();
			transactionCache.setfVirtualElementEndedTxn(false);
			transactionCache.setfCrossCorrelationElementEndedTxn(false);
		}
		
	}

	public void addMapComponent(IStackType type, String component) 
	{
		if (type == kStackType)
		{
		   IBlameStack_addComponent(component);
		}
	}

	public void addMapComponent(IStackType type, String component, String paramName, String paramVal) 
	{
		if (type == kStackType)
		{
		   IBlameStack_addComponent(component, paramName, paramVal);
		}
	}

	/**
	 * Pushes a legacy frame, then copies params into the decoration registered under cursor.data,
	 * the frame just pushed. ConcurrentHashMap.putAll rejects null keys and values.
	 */
	public void addMapComponent(IStackType type, String component, HashMap params) 
	{
		if (type == kStackType)
		{
			if (!sIsMixedModeWarningGiven)
			{
				giveMixedModeWarning();
			}
			IStackElement newTopElement = pushFromOldAPI(component);
			VirtualStackCursor cursor = (VirtualStackCursor) stack.get();
			StackDecoration sd = (StackDecoration) cursor.decoration.get(newTopElement);
			if (sd == null)
			{
				sd = new StackDecoration();
			}
			sd.parameters.putAll(params);
			StackDecoration alreadyExisting  = (StackDecoration) cursor.decoration.putIfAbsent(cursor.data, sd);
			if (alreadyExisting != null)
			{
				alreadyExisting.parameters.putAll(params);
			}
			cursor.decorationWatchdog = true;
		}
	}

	/**
	 * Attaches a parameter to the root frame rather than the top, so it applies to the whole
	 * transaction. It throws when the stack has no root.
	 */
	public void addRootParameter(String key, String value) 
	{
	    VirtualStackCursor cursor = (VirtualStackCursor) stack.get();
	    IStackElement dataComponent  = cursor.transactionCache.getRoot();
		if (dataComponent != null)
		{
			StackDecoration sd = (StackDecoration) ((VirtualStackCursor)stack.get()).decoration.get(dataComponent);
			if (sd == null)
			{
				sd = new StackDecoration();
			}
			sd.parameters.put(key, value);
			StackDecoration alreadyExisting  = (StackDecoration) cursor.decoration.putIfAbsent(dataComponent, sd);
			if (alreadyExisting != null)
			{
				alreadyExisting.parameters.put(key, value);
			}
			cursor.decorationWatchdog = true;
			
		}
		else
		{
			throw new RuntimeException("Cannot add parameter to an empty virtual stack.");
		}
	}

	/**
	 * These IBlameStack boundary notifications are accepted and ignored in this implementation.
	 */
	public void endBoundaryPopped(String component)
	{	
	}

	public void frontBoundaryPopped(String component) 
	{
	}

	/**
	 * No default backend data is offered, so the result is null; getDefaultBackendSnapshot behaves
	 * the same.
	 */
	public String[] getDefaultBackendData() 
	{
		return null;
	}

	public BlameStackSnapshot getDefaultBackendSnapshot()
	{
		return null;
	}

	/**
	 * Asks FilterController whether the current thread's transaction can still be marked for
	 * collection.
	 */
	public boolean getHeadFilteringStatus()
	{
		return FilterController.canCurrentTransactionBeMarkedForCollection(((VirtualStackCursor)stack.get()).transactionCache);
	}

	public boolean hasFrontBoundary() 
	{
		return ((VirtualStackCursor)stack.get()).transactionCache.getFrontend() != null;
	}

	
	/**
	 * Static form of hasFrontBoundary for callers without an instance.
	 */
	public static boolean staticHasFrontBoundary() 
	{
		return ((VirtualStackCursor)stack.get()).transactionCache.getFrontend() != null;
	}
	
	/**
	 * Reports that no boundary error was noted.
	 */
	public boolean noteBoundaryError() 
	{
		return false;
	}

	/**
	 * popMapComponent and removeMapComponent behave the same: both do a legacy pop when given
	 * kStackType.
	 */
	public void popMapComponent(IStackType stackType, String component) 
	{
		if (stackType == kStackType)
		{
			IBlameStack_removeComponent(component);
		}
		
	}

	public void removeMapComponent(IStackType stackType, String component) 
	{
		if (stackType == kStackType)
		{
			IBlameStack_removeComponent(component);
		}
	}

	/**
	 * Default backend replacement and the boundary setters below are accepted and ignored here.
	 */
	public void setDefaultBackendComponent(String componentToReplace,
			String backendComponent)
	{
	}

	public void setEndBoundary(String component) 
	{		
	}

	public void setFrontBoundary(String component) 
	{
	}

	/**
	 * Delegates the propagation decision for the current thread's transaction to FilterController.
	 */
	public boolean shouldCurrentTraceBePropagated()
	{
		return FilterController.shouldCurrentTraceBePropagated(((VirtualStackCursor)stack.get()).transactionCache);
	}

	/**
	 * Current thread's collect status, possibly null; TransactionCache.clear reads it through this
	 * method to reset it.
	 */
	public  static TransactionCollectStatus getTransactionCollectStatus()
	{
		return ((VirtualStackCursor)stack.get()).transactionCache.getTransactionCollectionStatus();
	}
	
	/**
	 * Legacy push; on an aborted transaction nothing is pushed. The new VirtualElement becomes top
	 * before the transition is submitted, so the structure and any stall registration see it in
	 * place. Under an existing top the transition chains from that top's cursor; on an empty stack
	 * a new transaction starts. Returns the previous top, or the start marker for a root.
	 */
	private static final IStackElement pushFromOldAPI(String component)
	{
		VirtualStackCursor cursor = (VirtualStackCursor) stack.get();
		IStackElement previous, data;
		
		if (cursor != null)
		{
			if (cursor.transactionCache.isTransactionAborted())
			{
				return AbortedStackElement.kInstance;
			}
			previous = cursor.data;
			data = new VirtualElement(component, previous, cursor.transactionCache);
			cursor.data = data;
					
		    try
		    {
				if (previous != null)
				{
		    	    previous.setNotTop(true);
		    	    ITransactionElement currentCursor = previous.getCursor();
		    	    ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitNextStartTransaction(component, currentCursor, 0, data, 
		    	    		ADefaultTransactionElementProvider.kInstance, ADefaultTransactionInstanceProvider.kInstance);
			    	// Both the element's current cursor and its start cursor take the result; the
			    	// start cursor is what ADefaultTransactionElementProvider links the end
			    	// element to.
			    	cursor.data.setCursor(newTransactionCursor);
		    	    ((VirtualElement) cursor.data).setStartCursor(newTransactionCursor);
				}
				else
				{
					ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitStartTransaction(component, 0, data, 
							ADefaultTransactionElementProvider.kInstance, ADefaultTransactionInstanceProvider.kInstance);
			    	cursor.data.setCursor(newTransactionCursor);
		    	    ((VirtualElement) cursor.data).setStartCursor(newTransactionCursor);
				}
				if (WilyTransactionStructure.fSuggestStallTraceProperty)
				{
					StallFeatureBase.putStallPoints(data.getStallPoint(), data, WilyTransactionStructure.getInstance());
				}
			}
		    finally
		    {
		    	// The root is recorded in finally, so that even if submission throws, a later pop
		    	// still recognises this frame as the root and tears the stack down.
		    	if (previous == null)
		    	{
		    		cursor.transactionCache.setRoot(data);
		    	}
		    }
			return previous == null ? StartTransactionStackElement.kInstance : previous;
		}
		return null;
	}

	/**
	 * Same as pushFromOldAPI(String), but the callback is queued on the new frame's decoration
	 * before the start transition is submitted.
	 */
	private static final IStackElement pushFromOldAPI(String component, IComponentParameterCallback callback)
	{
		VirtualStackCursor cursor = (VirtualStackCursor) stack.get();
		IStackElement previous;
		VirtualElement data;
		if (cursor != null)
		{
			if (cursor.transactionCache.isTransactionAborted())
			{
				return AbortedStackElement.kInstance;
			}
			previous = cursor.data;
			data = new VirtualElement(component, previous, cursor.transactionCache);
			cursor.data = data;
			addParamToDecoration(callback, data, cursor);
		    try
			{
		    	if (previous != null)
		    	{
		    	    previous.setNotTop(true);
		    	    ITransactionElement currentCursor = previous.getCursor();
		    	    ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitNextStartTransaction(component, currentCursor, 0, data, 
		    	    		ADefaultTransactionElementProvider.kInstance, ADefaultTransactionInstanceProvider.kInstance);
			    	cursor.data.setCursor(newTransactionCursor);
		    	    ((VirtualElement) cursor.data).setStartCursor(newTransactionCursor);
		    	}
		    	else
		    	{
		    		ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitStartTransaction(component, 0, data, 
		    				ADefaultTransactionElementProvider.kInstance, ADefaultTransactionInstanceProvider.kInstance);
			    	cursor.data.setCursor(newTransactionCursor);
		    	    ((VirtualElement) cursor.data).setStartCursor(newTransactionCursor);
		    	}
				if (WilyTransactionStructure.fSuggestStallTraceProperty)
				{
					StallFeatureBase.putStallPoints(data.getStallPoint(), data, WilyTransactionStructure.getInstance());
				}
			}
			finally
			{
				if (previous == null)
				{
					cursor.transactionCache.setRoot(data);
				}
			}
			return previous == null ? StartTransactionStackElement.kInstance : previous;	
		}
		return null;
	}

	/**
	 * Same as pushFromOldAPI(String), but one parameter is added to the new frame's decoration
	 * before the start transition is submitted.
	 */
	private static final IStackElement pushFromOldAPI(String component, String param, String value) 
	{
		VirtualStackCursor cursor = (VirtualStackCursor) stack.get();
		IStackElement previous;
		VirtualElement data;
		if (cursor != null)
		{
		    if (cursor.transactionCache.isTransactionAborted())
		    {
		    	return AbortedStackElement.kInstance;
		    }
			previous = cursor.data;
			data = new VirtualElement(component, previous, cursor.transactionCache);
			cursor.data = data;
			addParamToDecoration(param, value, data, cursor);
		    try
			{
		    	if (previous != null)
		    	{
		    	    previous.setNotTop(true);
		    	    ITransactionElement currentCursor = previous.getCursor();
		    	    ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitNextStartTransaction(component, currentCursor, 0, data, 
		    	    		ADefaultTransactionElementProvider.kInstance, ADefaultTransactionInstanceProvider.kInstance);
			    	cursor.data.setCursor(newTransactionCursor);
		    	    ((VirtualElement) cursor.data).setStartCursor(newTransactionCursor);
		    	}
		    	else
		    	{
		    		ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitStartTransaction(component, 0, data, 
		    				ADefaultTransactionElementProvider.kInstance, ADefaultTransactionInstanceProvider.kInstance);
		    		cursor.data.setCursor(newTransactionCursor);
		    	    ((VirtualElement) cursor.data).setStartCursor(newTransactionCursor);
		    	}
				if (WilyTransactionStructure.fSuggestStallTraceProperty)
				{
					StallFeatureBase.putStallPoints(data.getStallPoint(), data, WilyTransactionStructure.getInstance());
				}
			}
			finally
			{
				if (previous == null)
				{
					cursor.transactionCache.setRoot(data);
				}
			}
			return previous == null ? StartTransactionStackElement.kInstance : previous;	
		}
		return null;
	}

	/**
	 * Legacy pop of component. It checks that the top frame matches, submits the end transition,
	 * and then in finally does one of two things. It tears down the whole stack when the root
	 * ended or the transaction aborted; otherwise it moves the top to the parent. An already
	 * aborted transaction skips the check and the transitions but still unwinds in finally.
	 */
	private static final void popFromOldAPI(String component) 
	{
		VirtualStackCursor cursor = (VirtualStackCursor) stack.get();
		if (cursor != null)
		{
			IStackElement element;
			boolean bAbortTransaction = false;
		    try
			{
				element = cursor.data;
				if (!cursor.transactionCache.isTransactionAborted())
				{
					if (element != null)
					{
						// A placeholder frame left on top is skipped: the top jumps to its nearest
						// non-placeholder ancestor, and the skipped frames are dropped without end
						// transitions. With no such ancestor the pop cannot be matched, so the
						// transaction is aborted and finally tears the stack down.
						if (element instanceof DummyVirtualElement)
						{
							element = ((DummyVirtualElement)element).getImmediateNonDummyParent();
							if (element != null)
							{
								cursor.data = element;
							}
							else
							{
								bAbortTransaction = true;
								WilyTransactionStructure.getInstance().abortTransaction(new TransactionTransitionException("The stack is corrupted due to a tracer which removes component but does not add "), cursor.data);
								return;
							}
						}
						ITransactionElement oldTransactionCursor = element.getCursor();
						// Fails when the frame is missing, is an InvocationData, has no cursor, or
						// has a cursor whose blame name differs from component. The parent walk
						// then decides which reason is reported, and in both cases the transaction
						// is aborted.
						if (!checkStackRobustness(element, oldTransactionCursor, component))
						{
							if (isTxnAbortedDueToInvalidCursor(oldTransactionCursor))
							{
								WilyTransactionStructure.getInstance().abortTransaction(new TransactionTransitionException("The cursor is invalid due to some reason " + element), element );
							}
							else
							{
								WilyTransactionStructure.getInstance().abortTransaction(new TransactionTransitionException("The stack is corrupted on element " + element), element );
							}
							bAbortTransaction = true;
						}
						else
						{
							((VirtualElement)element).setWallClockFinishTime(MasterClock.currentTimeMillis());

							updateDefaultBackendMetrics(cursor, element);
							
							// Ending the root submits the final transition and leaves the cursor
							// alone, since finally clears it; other frames store the new cursor
							// for the parent to inherit.
							if (cursor.transactionCache.getRoot() == cursor.data)
						    {
								WilyTransactionStructure.getInstance().submitNextEndTransaction(component, oldTransactionCursor, 0, element, 
						    	    		ADefaultTransactionElementProvider.kInstance, ADefaultTransactionInstanceProvider.kInstance, true); 

						    }
						    else
						    {
						    	ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitNextEndTransaction(component, oldTransactionCursor, 0, element, 
						    		    ADefaultTransactionElementProvider.kInstance, ADefaultTransactionInstanceProvider.kInstance); 
						    	element.setCursor(newTransactionCursor);
						    }
						}
						if (WilyTransactionStructure.fSuggestStallTraceProperty)
						{
							StallFeatureBase.checkStallAndReport(element, WilyTransactionStructure.getInstance());
						}
					}
				}
			}
			finally
			{
				IStallPoint stallPoint = null;
				IStackElement parent;
				// Tears down when the check failed or the frame being popped is the root. The
				// ended flag is set after tearDownMe, and the cache clear keeps it, so
				// IBlameStack_tearDown can still see that this path ended the transaction.
				if (bAbortTransaction || (cursor.data != null && cursor.transactionCache.getRoot() == cursor.data))
				{
					// Transaction has ended or was aborted: tear down the cursor
					cursor.data.setCursor(null);
					cursor.data.setNotTop(false);
					if (cursor.transactionCache.isTransactionAborted())
					{
					    FilterController.updateTransactionCollectStatus(cursor.data, false, false, 0);
					}
		    		StallFeatureBase.removeStallPoints(cursor.data.getStallPoint(), cursor.data, WilyTransactionStructure.getInstance());
					tearDownMe();
					cursor.transactionCache.setfVirtualElementEndedTxn(true);
				}
				else if (cursor.data != null)
				{
					// Normal pop: the parent becomes top and inherits the child's cursor. If that
					// cursor belongs to a placeholder, the placeholder frame is closed too, and
					// the work continues from its non-placeholder ancestor; the cast assumes a
					// frame holding a placeholder cursor is a DummyVirtualElement. Stall points
					// are then registered against the nearest real frame.
					parent = cursor.data.getParent();
					if (parent != null)
					{
						parent.setNotTop(false);
						parent.setCursor(cursor.data.getCursor());
						cursor.data.setNotTop(true);
					}
					cursor.data = cursor.data.getParent();
					if (parent != null && parent.getCursor() instanceof IPlaceholderElement){
						popPlaceholder("end", ((IPlaceholderElement)parent.getCursor()).getProvider());
						parent = ((DummyVirtualElement)parent).getImmediateNonDummyParent();
					}
					if (parent != null){
						stallPoint = parent.getStallPoint();
						putValidParentInStallPoint(parent, stallPoint);
					}
				}

			}
		}
	}

	/**
	 * Walks the cursor's parents, up to kMaxRecursive, aborting the transaction if any of them is
	 * invalid, then reports the abort flag. It also returns true if the transaction had been
	 * aborted before the walk.
	 */
	private static boolean isTxnAbortedDueToInvalidCursor(
			ITransactionElement cursor) {
		StackRecursionHelper.staticSafeRecurseAccessParent(cursor, kTxnElementRecusrsionHelper, StackRecursionHelper.kMaxRecursive);
		return getTransactionCache().isTransactionAborted();
	}

	/**
	 * Feeds each socket element recorded on the top frame with this frame's elapsed and finish
	 * times, keyed by the frame's hash code. The timer repository gets the elapsed time through
	 * the combining updater, and the per-interval repository gets an increasing update of 0. The
	 * outer loop only guards against a null iterator and runs its body at most once; the inner
	 * loop drains the iterator.
	 */
	private static void updateDefaultBackendMetrics(VirtualStackCursor cursor,
			IStackElement element) 
	{
		//Check whether socket cursor has done anything
		for (Iterator i = cursor.data.getAppMapSocketCursors(); i != null && i.hasNext();)
		{
			//If so get Timer time and end time
			long elapsed = element.getWallClockElapsedTime();
			long endTime = element.getWallClockFinishTime();
			int hashcode = element.hashCode();
			//Update Timer time and count
			while(i.hasNext())
			{
				SocketTransactionElement socketCursor = (SocketTransactionElement) i.next(); 
				socketCursor.getTimerRepository().update(UpdaterFactory.getCombiningUpdater(), elapsed, endTime, hashcode);
				socketCursor.getPerIntervalRepository().update(UpdaterFactory.getIncreasingUpdater(), 0, endTime, hashcode);
			}
			break; 
		}
	}

	/**
	 * Climbs past frames that are neither InvocationData nor VirtualElement, such as wrappers, and
	 * registers stall points on the first real frame. The climb registers nothing if it runs off
	 * the stack or the counter passes kMaxRecursive.
	 */
	private static void putValidParentInStallPoint(IStackElement parent, IStallPoint stallPoint) 
	{
		int stackRecursionCounter = 0;
		while(parent != null && !(parent instanceof InvocationData) && !(parent instanceof VirtualElement))
		{
			parent = parent.getParent();
			if (stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive)
			{
				parent = null;
				break;
			}
		}
		if (parent != null)
		{
			StallFeatureBase.putStallPoints(stallPoint, parent, WilyTransactionStructure.getInstance());
		}		
	}

	/**
	 * Checks that the pop matches the push. Example: a frame pushed as "A", whose cursor is a
	 * WilyTransactionElement with blame name "A", passes for component "A" and fails for "B". Any
	 * other cursor type fails too.
	 */
	private static final boolean checkStackRobustness(IStackElement element,
			ITransactionElement oldTransactionCursor, String component) 
	{
	   if (element == null || element instanceof InvocationData)
       {
			return false;
       }
	   else if (oldTransactionCursor == null)
	   { 
			return false;
	   }
	   else if (oldTransactionCursor instanceof WilyTransactionElement)
	   {
		   boolean result = ((WilyTransactionElement)oldTransactionCursor).getBlameName().equals(component);
		   return result;
	   }
	   return false;
	}

	/**
	 * @return Returns the transactionCache.
	 */
	public static TransactionCache getTransactionCache() 
	{
		return ((VirtualStackCursor) stack.get()).transactionCache;
	}
	
	/**
	 * Has no effect; abortTransaction is the method that sets the abort flag.
	 */
	public static void setAborted()
	{
	}
	
	/**
	 * Placeholder frame pushed by pushPlaceholder. It records the nearest ancestor that is not a
	 * placeholder, collapsing chains: a placeholder over a placeholder over frame V both point to
	 * V, and a root placeholder points to null.
	 */
	private static class DummyVirtualElement extends VirtualElement implements INotAnOldModeStallSubscriber
	{
		private IStackElement immediateNonDummyParent;
		
		protected DummyVirtualElement(String componentName, IStackElement parent, ITransactionCache cache)
		{
			super(componentName, parent, cache);
			if (parent instanceof DummyVirtualElement)
			{
				immediateNonDummyParent = ((DummyVirtualElement) parent).getImmediateNonDummyParent();
			}
			else
			{
				immediateNonDummyParent = parent;
			}
		}

		public IStackElement getImmediateNonDummyParent() {
			return immediateNonDummyParent;
		}
		
	}
	
	/**
	 * Pushes a placeholder frame using the caller's providers. Unlike the legacy push, the start
	 * transition is submitted before the frame becomes top, and no stall points are registered.
	 * The cache is marked as having invoked a correlation id. Returns the previous top, which is
	 * null for a root rather than the start marker; on an aborted transaction nothing is pushed.
	 */
	public static final IStackElement pushPlaceholder(String component, ITransactionElementProvider provider,
			ITransactionInstanceProvider instanceProvider) 
	{
		VirtualStackCursor cursor = (VirtualStackCursor) stack.get();
		IStackElement previous, data;
		if (cursor != null)
		{
			if (cursor.transactionCache.isTransactionAborted())
			{
				return AbortedStackElement.kInstance;
			}
			previous = cursor.data;
			if (previous != null){
				ITransactionElement currentCursor = previous.getCursor();
				data = new DummyVirtualElement(component, previous, cursor.transactionCache);
				ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitNextStartTransaction(component, currentCursor, 0, data, provider, instanceProvider);
				cursor.data = data;
				cursor.data.setCursor(newTransactionCursor);
				((VirtualElement) cursor.data).setStartCursor(newTransactionCursor);
				previous.setNotTop(true);
			}
			else {
				data = new DummyVirtualElement(component, null, cursor.transactionCache);
				ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitStartTransaction(component, 0, data, provider, instanceProvider);
				cursor.data = data;
				cursor.transactionCache.setRoot(data);
				cursor.data.setCursor(newTransactionCursor);
				((VirtualElement) cursor.data).setStartCursor(newTransactionCursor);
			}	 
			cursor.transactionCache.setCorrelationIdWasInvoked();
			return previous;
		}
		return null;
	}
	
	/**
	 * Pops whatever frame is on top, which must be a VirtualElement for the finish-time cast. With
	 * a parent, it submits the end transition and hands the cursor to the parent. As root, it sets
	 * the cross-process ended flag, submits the final transition with the default instance
	 * provider and tears the stack down. An aborted frame skips the transitions and tears down
	 * only when it is the root. The top then becomes the parent, which is null after a root or on
	 * an empty stack.
	 */
	public static final void popPlaceholder(String component, ITransactionElementProvider provider) 
	{
		VirtualStackCursor cursor = (VirtualStackCursor) stack.get();
		IStackElement element;
		if (cursor != null)
		{
			element = cursor.data;
			IStackElement parent = null;
			if(element != null && !element.isTransactionAborted()){
				((VirtualElement)element).setWallClockFinishTime(MasterClock.currentTimeMillis());
				parent = element.getParent();
				if (parent != null){
					ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitNextEndTransaction(component, element.getCursor(), 0, element, provider);
					element.setCursor(newTransactionCursor);
					parent.setNotTop(false);
					parent.setCursor(element.getCursor());
					element.setNotTop(true);
				}
				else{
					cursor.transactionCache.setfCrossCorrelationElementEndedTxn(true);
					WilyTransactionStructure.getInstance().submitNextEndTransaction(component,
							element.getCursor(), 0, element, provider, ADefaultTransactionInstanceProvider.kInstance, true);
					element.setCursor(null);
					element.setNotTop(false);
					// tearDownMe keeps the ended flag set just before it, so IBlameStack_tearDown
					// can invalidate the cross-process data cache.
					tearDownMe();
				}
			}
			else if (element != null && element.isTransactionAborted())
			{
				parent = element.getParent();
				if (parent == null)
				{
					cursor.transactionCache.setfCrossCorrelationElementEndedTxn(true);
					element.setCursor(null);
					element.setNotTop(false);
					tearDownMe();					
				}
			}
			cursor.data = parent;
		}
	}

	/**
	 * Copies the element's decoration into parameters: stored parameters first, then each callback
	 * in queue order, so callbacks can overwrite stored values. Elements without a decoration
	 * leave the map untouched.
	 */
	public static void addParameterCallbacks(Map parameters, IStackElement element) 
	{
		VirtualStackCursor cursor = (VirtualStackCursor) stack.get();
		StackDecoration sd = (StackDecoration) cursor.decoration.get(element);
		if (sd != null)
		{
			parameters.putAll(sd.parameters);
			for (Iterator it = sd.callbacks.iterator(); it.hasNext();)
			{
				IComponentParameterCallback callback = (IComponentParameterCallback) it.next();
				callback.IComponentParameterCallback_addParameters(parameters);
			}
		}
	}

	/**
	 * Marks the current thread's transaction aborted; pushes then return the aborted element until
	 * the cache is cleared.
	 */
	public static void abortTransaction() 
	{
		getTransactionCache().setAborted();
	}

	/**
	 * Each of these provider methods returns the calling thread's cache, cursor or top element,
	 * taken from the stack ThreadLocal.
	 */
	public IBoundaryBlameStackHelper getCurrentThreadHelper()
	{
		return ((VirtualStackCursor)stack.get()).transactionCache;
	}

	public ITransactionCache getCurrentCache() 
	{
		return ((VirtualStackCursor)stack.get()).transactionCache;
	}

	public ITransactionCacheProvider getProvider() 
	{
		return (VirtualStackCursor) stack.get();
	}

	public IStackElement getTopOfStack() 
	{
		return ((VirtualStackCursor) stack.get()).data;
	}

	/**
	 * Hard reset of the current thread's cursors, including isCurrent. Unlike tearDown it does not
	 * touch the component tracer, and unlike IBlameStack_tearDown it does not consume the
	 * ended-transaction flags.
	 */
	public static void clear() 
	{
		VirtualStackCursor cursor = (VirtualStackCursor) stack.get();
		cursor.clear();
		AppMapCursor appMapCursor = (AppMapCursor) appMapStack.get();
		appMapCursor.clear();
	}
}
