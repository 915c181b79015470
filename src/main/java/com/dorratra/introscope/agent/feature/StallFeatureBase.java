/*
 * Tracks per-thread stall state and reverses the metrics a stall added once the stalled element
 * finishes. startStallFeature must run first: it stores the agent and reads the enable flag. Only
 * when the feature is enabled does it register the threshold and resolution properties, a
 * heartbeat behavior run every resolution period, and the weak identity map from stack elements to
 * the repositories updated while they were stalled. Each thread's StallPoint sits in the
 * structure's weak stall-point map and holds the thread's current element and its last report
 * time, which isComponentStalled compares with a cutoff. checkStallAndReport decrements the
 * recorded repositories and clears the entry, while reportStall queues a snapshot to the agent.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.IIntegerFluctuatingCounterDataAccumulatorWrapper;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

public class StallFeatureBase 
{
	/**
	 * Stall threshold in milliseconds, written by StallThresholdProperty from a value in seconds;
	 * it holds 0 until that property is applied.
	 */
	public static final AtomicLong sStallThreshold = new AtomicLong();
	/**
	 * Heartbeat period in milliseconds; it is read when the stall behavior is registered, after
	 * both properties have been added to the configuration manager.
	 */
	public static final AtomicLong sStallResolution = new AtomicLong();
	/**
	 * Stays null until startStallFeature registers the behavior, so StallResolutionProperty.set
	 * checks it before changing the period.
	 */
	private static IRegisteredBehavior sStallBehavior;
	public static final String StallThresholdKey = "introscope.agent.stalls.thresholdseconds";
	public static final int DefaultStallThresholdInSeconds = 30;
	public static final String StallResolutionKey = "introscope.agent.stalls.resolutionseconds";
	public static final int DefaultStallResolutionInSeconds = 10;
	public static final String StallEnableKey = "introscope.agent.stalls.enable";
	/**
	 * While false, the stall-point methods store nothing, and initializeStallPoint returns null.
	 */
	private static volatile boolean enableFeature = false;
	private static volatile IAgent fAgent = null;
	/**
	 * Maps each stack element, weakly and by identity, to the set of repositories and accumulators
	 * updated while it was stalled; it is created only when the feature is enabled.
	 */
	static volatile IWeakIdentityMap fInvocationDataThatReported;
	
	public static final void reportStall(IStackElement data) 
	{
		// Aborted transactions are not reported; otherwise the snapshot is built from this element
		// up through its parents on the element's own thread, with no throwable.
		if (!data.isTransactionAborted())
		{
			TransactionComponentData root = VirtualStackFeatureHelper.getTransactionSnapshotFromStack(data, data.getMyThread(), null, "Stalled Transaction");	
			fAgent.IAgent_queueEvent(root);
		}
	}	
	
	/**
	 * The purpose of this method is to mark the component as reported.  To do this we need the stallPoint object that the current thread is using.
	 * This is just to reduce the frequency of spamming of the stall point
	 * @param data
	 */
	public static final void checkStallAndReport(IStackElement data, WilyTransactionStructure structure)
	{
		// Only stalled elements need cleanup; for any other element the shared map and the stall
		// point are left untouched.
		if (data.isStalled())
		{
			// The finish time becomes the thread's last reported stall time, so isComponentStalled
			// measures from here rather than from the element's start.
			long endTime = data.getWallClockFinishTime();
			updateLastReportedStallTime(data, endTime, structure.getStallPoints());
			// The set was filled by addReportingInvocationData while the element was stalled; a
			// null or empty set means there is nothing to undo.
			Set repositoriesUpdatedByStallChecker = (Set)fInvocationDataThatReported.getWeak(data);
			if (repositoriesUpdatedByStallChecker != null && repositoriesUpdatedByStallChecker.isEmpty() == false){
				decrementRepositories(repositoriesUpdatedByStallChecker, endTime, data);
			}
			// Removing the entry makes hasAlreadyReported false again, and unsetting the flag
			// makes a second call for the same element a no-op.
			fInvocationDataThatReported.removeWeak(data);
			data.unsetStalled();
		}
	}
	
	/**
	 * Same cleanup, but the caller passes the thread's stall point directly instead of looking it
	 * up in the map; a null stall point only skips the time update.
	 */
	public static final void checkStallAndReport(StallPoint s, IStackElement data, WilyTransactionStructure structure)
	{
		if (data.isStalled()){
			long endTime = data.getWallClockFinishTime();
			updateLastReportedStallTime(s, endTime);
			Set repositoriesUpdatedByStallChecker = (Set)fInvocationDataThatReported.getWeak(data);
			if (repositoriesUpdatedByStallChecker != null && repositoriesUpdatedByStallChecker.isEmpty() == false){
				decrementRepositories(repositoriesUpdatedByStallChecker, endTime, data);
			}
			fInvocationDataThatReported.removeWeak(data);			
			data.unsetStalled();
		}
	}

	/**
	 * Undoes each recorded increment: accumulators are decremented with the snapshot they carry,
	 * repositories get a decreasing update of 0 at endTime keyed by the element's hash code, and
	 * other objects are ignored. Clearing the set afterwards keeps a later pass over the same set
	 * from decrementing twice.
	 */
	private static void decrementRepositories(Set repositorisUpdatedByStallChecker, long endTime, IStackElement data) {
		/**
		 * Find associated SDS  and decrement
		 */
		Iterator itr = repositorisUpdatedByStallChecker.iterator();
		while (itr.hasNext())
		{
			Object o = itr.next();
			if (o instanceof IIntegerFluctuatingCounterDataAccumulatorWrapper)
			{
				IIntegerFluctuatingCounterDataAccumulatorWrapper accumulator = (IIntegerFluctuatingCounterDataAccumulatorWrapper)o;
				BlameStackSnapshot snap = accumulator.getSnapshot();
				accumulator.getAccumulator().IIntegerFluctuatingCounterDataAccumulator_decrement(snap);
			}
			else if (o instanceof IRepository)
			{
				IRepository repository = (IRepository)o;
				repository.update(UpdaterFactory.getDecreasingUpdater(),0L,endTime,data.hashCode());
			}
		}
		repositorisUpdatedByStallChecker.clear();
	}	
	
	public static void startStallFeature(IAgent agent)
	{
		fAgent = agent;

		// The feature defaults to enabled when the property is absent.
		enableFeature = fAgent.IAgent_getIndexedProperties().safeGetBooleanProperty(StallEnableKey, true, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer());
		// Returning here leaves the behavior unregistered and fInvocationDataThatReported null.
		if(!enableFeature) return;
		
		ConfigurationManager cm = fAgent.IAgent_getConfigurationManager();
		cm.add(new StallThresholdProperty(fAgent),true);
		cm.add(new StallResolutionProperty(fAgent),true);
		// The behavior's initial period is whatever sStallResolution holds at this point; later
		// changes reach it through StallResolutionProperty.set.
		sStallBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(new StallCheckBehaviorCorrect(), "High Concurrency Stall Feature", true, sStallResolution.get(), false);
		fInvocationDataThatReported = fAgent.IAgent_getConcurrentMapFactory().getConcurrentWeakIdentityMap("ReportingStallInvocationData");
	}
	
	/**
	 * Keys the stall point by the calling thread, not by any element's thread, and returns
	 * putWeak's result cast to StallPoint; when the feature is disabled it stores nothing and
	 * returns null.
	 */
	public static final StallPoint initializeStallPoint(WilyTransactionStructure structure, StallPoint s)
	{
		if (enableFeature)
			return (StallPoint)structure.getStallPoints().putWeak(Thread.currentThread(), s);
		return null;
	}
	
	public static final void putStallPoints(IStackElement data, WilyTransactionStructure structure)
	{
		/**
		 * Get StallPoint Object and set its data
		 */
		if (enableFeature){
			// One StallPoint is kept per thread: it is created on the thread's first element, and
			// later calls only swap the element it points to.
			IWeakIdentityMap stallPointsMap = structure.getStallPoints();
			Thread t = data.getMyThread();
			StallPoint stallPoint = (StallPoint)stallPointsMap.getWeak(t);
			if (stallPoint == null)
				stallPointsMap.putWeak(t, new StallPoint(data));
			else 
				stallPoint.setInvocationData(data);
		}
	}
	
	/**
	 * Variant for callers that already hold the thread's stall point; a null stall point is
	 * ignored.
	 */
	public static final void putStallPoints(IStallPoint s, IStackElement data, WilyTransactionStructure structure)
	{
		/**
		 * Get StallPoint Object and set its data
		 */
		if (enableFeature){
			if (s != null)
				s.setInvocationData(data);
		}
	}	

	private static StallPoint getStallPoint(IStackElement data, ConcurrentHashMap stallPointsMap)
	{
		Thread myThread = data.getMyThread();
		return (StallPoint) stallPointsMap.get(myThread);
	}

	private static StallPoint getStallPoint(IStackElement data, IWeakIdentityMap stallPointsMap)
	{
		Thread myThread = data.getMyThread();
		return (StallPoint) stallPointsMap.getWeak(myThread);
	}
	
	private static StallPoint getStallPoint(IStackElement data, WilyTransactionStructure structure)
	{
		Thread myThread = data.getMyThread();
		return (StallPoint) structure.getStallPoints().getWeak(myThread);
	}	
	
	/**
	 * Updates the last reported stall time of the stall point belonging to the thread of the given data.
	 * @param data
	 * @param timeToUpdate
	 */
	private static void updateLastReportedStallTime(IStackElement data, long timeToUpdate, ConcurrentHashMap stallPointsMap)
	{
		StallPoint stallPoint = getStallPoint(data, stallPointsMap);
		if (stallPoint != null)
			stallPoint.updateLastReportedStallTime(timeToUpdate);
	}
	
	private static void updateLastReportedStallTime(IStackElement data, long timeToUpdate, IWeakIdentityMap stallPointsMap)
	{
		StallPoint stallPoint = getStallPoint(data, stallPointsMap);
		if (stallPoint != null)
			stallPoint.updateLastReportedStallTime(timeToUpdate);
	}
	
	private static void updateLastReportedStallTime(StallPoint s, long timeToUpdate)
	{
		if (s != null)
			s.updateLastReportedStallTime(timeToUpdate);
	}
	
	/**
	 * The reference time is the last report time when it is nonzero and not before the component's
	 * start; otherwise it is the start. Example: start 1000, last report 5000, stallStart 4000
	 * gives 5000, which is not below 4000, so false. With last report 0, or 500 left over from an
	 * earlier element, the start 1000 is used, which is below 4000, so true.
	 */
	public static final boolean isComponentStalled(IStackElement data, long stallStart, WilyTransactionStructure structure)
	{

		StallPoint stallPoint = getStallPoint(data,structure);
		long lastReportedStallTime = 0L;
		if (stallPoint != null){
			lastReportedStallTime  = stallPoint.getLastReportedStallTime();
		}
		long componentStartedTime = data.getWallClockStartTime();
		long timeToUseForStallCheck = ((lastReportedStallTime != 0L ) && (lastReportedStallTime >= componentStartedTime)) ? lastReportedStallTime : componentStartedTime;
		return (timeToUseForStallCheck < stallStart);
	}
	
	/**
	 * The report time is reset to 0 so the thread's next element is not compared against this
	 * one's report. When a stall point exists, setInvocationData(null) makes the return value
	 * null; otherwise data comes back unchanged.
	 */
	public static final IStackElement removeStallPoints(IStackElement data, WilyTransactionStructure structure)
	{
		if (enableFeature){
			StallPoint stallPoint = getStallPoint(data, structure);
			if (stallPoint != null){
				stallPoint.updateLastReportedStallTime(0L);
				return stallPoint.setInvocationData(null);
			}
		}
		return data;
	}
	
	/**
	 * Also drops the element's recorded repositories without decrementing them. It returns data
	 * when s is null and null once s is cleared.
	 */
	public static final IStackElement removeStallPoints(IStallPoint s, IStackElement data, WilyTransactionStructure structure)
	{
		if (enableFeature){
			if (data != null)
				fInvocationDataThatReported.removeWeak(data);
			if (s == null)
				return data;
			s.updateLastReportedStallTime(0L);
			return s.setInvocationData(null);
		}
		return data;
	}	
	
	private static class StallThresholdProperty extends PositiveIntegerConfigurationProperty 
	{

		public StallThresholdProperty(IAgent agent) {
			super (StallThresholdKey, new Integer(DefaultStallThresholdInSeconds),
					agent.IAgent_getModuleFeedback(), agent.IAgent_getModule(), agent.IAgent_getStringLocalizer());
		}

		@Override
		public void set(Object newValue) {
			// The value in seconds becomes milliseconds, for example the default 30 gives 30000.
			sStallThreshold.set(((Integer) newValue).intValue() * 1000);
		}
	}
	
	private static class StallResolutionProperty extends PositiveIntegerConfigurationProperty 
	{

		public StallResolutionProperty(IAgent agent) {
			super (StallResolutionKey, new Integer(DefaultStallResolutionInSeconds),
					agent.IAgent_getModuleFeedback(), agent.IAgent_getModule(), agent.IAgent_getStringLocalizer());
		}

		@Override
		public void set(Object newValue) {

			// The default 10 seconds gives 10000 ms; the product is computed in int before
			// widening, so it wraps above 2147483 seconds.
			long newLongValue = ((Integer) newValue).intValue() * 1000;
			sStallResolution.set(newLongValue);
			// Applies the new period to a running behavior; before registration only the stored
			// value changes.
			if (sStallBehavior != null)
				sStallBehavior.IRegisteredBehavior_setPeriod(newLongValue);
		}
	}

	public static void addReportingInvocationData(IStackElement invocationData, IRepository sds){
		// The set is created lazily per element; being a set, it collapses a repository added
		// twice, so decrementRepositories undoes it once.
		Set repositoriesUpdated = (Set)fInvocationDataThatReported.getWeak(invocationData);
		if (repositoriesUpdated == null){
			repositoriesUpdated = new CopyOnWriteArraySet();
			fInvocationDataThatReported.putWeak(invocationData,repositoriesUpdated);
		}
		repositoriesUpdated.add(sds);
	}

	public static void addReportingInvocationData(IStackElement invocationData, IIntegerFluctuatingCounterDataAccumulatorWrapper sds){
		Set repositoriesUpdated = (Set)fInvocationDataThatReported.getWeak(invocationData);
		if (repositoriesUpdated == null){
			repositoriesUpdated = new CopyOnWriteArraySet();
			fInvocationDataThatReported.putWeak(invocationData,repositoriesUpdated);
		}
		repositoriesUpdated.add(sds);
	}

	/**
	 * True from the first addReportingInvocationData call until checkStallAndReport or
	 * removeStallPoints removes the entry.
	 */
	public static boolean hasAlreadyReported(IStackElement currentInvocationData){
		return fInvocationDataThatReported.containsWeakKey(currentInvocationData);
	}

}
