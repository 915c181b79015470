package com.dorratra.introscope.agent.recording;

import static com.dorratra.wilyassert.Assertion.wilyAssert;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.MetricNameUtils;
import com.dorratra.introscope.stat.gatherer.BlameHandlingGatherer;
import com.dorratra.introscope.stat.gatherer.GathererFactory;
import com.dorratra.util.WilyUtilities;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.task.ASimpleExecutableItem;
import com.dorratra.util.task.IExecutionQueue;
import com.dorratra.wilyassert.AssertionFailureException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The external high-level class for the <tt>metricRecording</tt> package.
 * <p>
 * Leaf classes in the agent signal an <b>event</b> of relevance to
 * this class by calling either <tt>trackMetric</tt> or
 * <tt>untrackMetric</tt>.
 * <p>
 * Other classes of interest to recording metric data are registered
 * using the <tt>addMetricRecordingListenerWithRewind</tt> and <tt>removeMetricRecordingListener</tt>
 * methods.
 * <p>
 * This class is responsible for address an internal data structure for
 * metric recording and continously updating it to recognize events
 * and whether they pertain to any listeners.
 */
public final class MetricRecordingAdministrator
					implements IRemoveMetricDataListener {
	/** An empty <tt>AgentMetric</tt> array to avoid repeated allocations of this array. */
	private static final AgentMetric[] kEmptyMetricArray = new AgentMetric[0];
	
	/**
	 * Lookup table of {@link MetricRecordingTracker} instances, keyed
	 * by {@link AgentMetric}.  Internal object referred to by all public methods of
	 * this class.
	 * @link aggregationbyvalue
	 * @associates <{MetricRecordingTracker}>
	 */
	private final Hashtable fMetricRecordingTrackers = new Hashtable();
	private final Vector fMetrics = new Vector();
	
	/**
	 * A <tt>List</tt> of currently active <i>constant</i> {@link IDataAccumulator}
	 * instances.
	 * @associates <{IDataAccumulator}>
	 */
	private final Vector fActiveConstantDataAccumulators = new Vector();
	
	/**
	 * A <tt>List</tt> of currently active <i>non-constant</i> {@link IDataAccumulator}
	 * instances.
	 * @associates <{IDataAccumulator}>
	 */
	private final Vector fActiveNonConstantDataAccumulators = new Vector();
	
	/**
	 * A <tt>List</tt> of currently active <i>newly</i> active <i>constant</i>
	 * {@link IDataAccumulator} instances.
	 * @associates <{IDataAccumulator}>
	 */
	private final Vector fNewlyActiveConstantDataAccumulators = new Vector();
	
	/**
	 * A <tt>Vector</tt> of <tt>AgentMetric</tt>objects.
	 * @associates <{AgentMetric}>
	 */
	private final Vector fNewMetrics = new Vector();
	
	/**
	 * A <tt>Vector</tt> of <tt>AgentMetric</tt>objects.
	 * @associates <{AgentMetric}>
	 */
	private final Vector fDeadMetrics = new Vector();
	
	/** The queue mechanism by which notifications of edge detection are given to listeners */
	private final IExecutionQueue fNotificationQueue;
	
	/** The status of the global recording toggle */
	private boolean fGlobalShutOff;
	
	/** the TMax shutoff service */
	private final IMetricShutoffService fShutoffService;

	/** the iterator to be used to get metrics from fMetrics */
	private int fMetricIterator;

	/** HashMaps storing metric groups */
	private Map [] fMetricGroups;
	 
	/** Timestamp for the time when the hashmap was last updated. */
	private volatile OneUseTimestamp fUpdateTimestamp;
	
	/** POWER OF TWO */
	private static final int kPowerOfTwoForMapCount = 8;
	
	/** kMetricGroupMap count */
	private static final int kMetricGroupMapCount = (int)java.lang.Math.pow(2 ,kPowerOfTwoForMapCount);

	/** Mask used to compute index */
	private static final int kMask = kMetricGroupMapCount - 1;
	
	/**
	 * One use timestamp used by agent logic to determine if a hashtable has been updated
	 *
	 */
	class OneUseTimestamp {
		private long fTimestamp;
		public OneUseTimestamp(long timestamp) {
			fTimestamp = timestamp;
		}
		
		public long getTimestamp() {
			return fTimestamp;
		}
	}
	
	/**
	 * Constructor that allows dependency injection of the notification queue.
	 * 
	 * @param shutoffService
	 *            The service used to change the shutoff state of metrics.
	 * @param notificationQueue
	 *            The queue used to perform asynchronous event notification.
	 */
	public MetricRecordingAdministrator(IMetricShutoffService shutoffService, IExecutionQueue notificationQueue) {
		fNotificationQueue = notificationQueue;
		fShutoffService = shutoffService;
		fGlobalShutOff = false;
		fMetricIterator = 0 ; 
		fUpdateTimestamp = new OneUseTimestamp(System.currentTimeMillis());

		// There are 2^8 = 256 separately locked maps, so a group lookup never takes the
		// administrator's own monitor.
		fMetricGroups = new HashMap[kMetricGroupMapCount];
		for(int i=0; i<kMetricGroupMapCount; ++i)
		{
	                fMetricGroups[i] = new HashMap();
		}
        	
	}
	
	/**
	 * Get the <tt>IExecutionQueue</tt> used to make call-backs to clients of this class.
	 * 
	 * @return The queue used to make call-backs.
	 */
	private IExecutionQueue getNotificationQueue( ) {
		return fNotificationQueue;
	}
	
	/**
	 * Signal the administrator to track this metric and call
	 * back the given <tt>IDataAccumulator</tt>.
	 * 
	 * @param metric The <tt>AgentMetric</tt> which is passed to clients
	 * when calling them back.  An internal dictionary is updated that
	 * maps this object to the internal tracking object.
	 */
	public synchronized void trackMetric( AgentMetric metric, IDataAccumulator accumulator ) {
		// Empty checks remain in place, but a null metric or the null-agent-metric sentinel is
		// still rejected by the explicit throw below.
		wilyAssert( false );
		wilyAssert( false );
		if ( metric == null || metric == AgentMetric.kNullAgentMetric ) {
			throw new AssertionFailureException( );
		}
		// The metric is reported as new in the next timeslice and is no longer reported as dead,
		// even when it was untracked earlier in the same interval.
		fNewMetrics.addElement( metric );
		fDeadMetrics.removeElement( metric );
		if (accumulator != null) {
			MetricRecordingTracker tracker = getTrackerForMetric( metric );
			wilyAssert( false );
			if ( tracker != null ) {
				// Re-tracking replaces any existing tracker. The old tracker's listeners are told
				// the metric aged out, and they are dropped before the new tracker is registered.
				untrackMetric( metric );
				fDeadMetrics.removeElement( metric );
			}
			tracker = createRecordingTrackerForMetric( metric, accumulator);
			addAccumulatorIfActive( tracker );
		}
	}
	
	/**
	 * Signal the administrator to track the given metric as an 
	 * alias to a metric that is already in an accumulator.
	 * 
	 * @param metric The aliased <tt>AgentMetric</tt>.
	 * @param accumulator The <tt>IDataAccumulator</tt> that contains the metric
	 * to which this metric is aliased.
	 */
	public synchronized void trackMetricOnSharedElement(AgentMetric metric, IDataAccumulator accumulator) {
		wilyAssert(false);
		wilyAssert(false);
		if(metric == null || metric == AgentMetric.kNullAgentMetric) {
			throw new AssertionFailureException( );
		}
		
		fNewMetrics.addElement( metric );
		fDeadMetrics.removeElement( metric );
		if (accumulator != null) {
			MetricRecordingTracker tracker = getTrackerForMetric( metric );
			wilyAssert( false );
			if ( tracker != null ) {
				untrackMetric( metric );
				fDeadMetrics.removeElement( metric );
			}
			tracker = createRecordingTrackerForMetricOnSharedElement( metric, accumulator);
			addAccumulatorIfActive( tracker );
		}
	}
	
	/**
	 * Signal the administrator to cease tracking the given <tt>AgentMetric</tt>
	 * instance.
	 * 
	 * @param metric The <tt>AgentMetric</tt> instance that is being unregistered.
	 */
	public synchronized void untrackMetric( AgentMetric metric ) {
		// The metric is recorded as dead even if it was never tracked, so the next non-initial
		// snapshot reports it anyway.
		fDeadMetrics.addElement( metric );
		MetricRecordingTracker tracker = (MetricRecordingTracker) fMetricRecordingTrackers.remove( metric );
		fMetrics.remove(metric);
		if ( tracker != null ) {
			// The accumulator is only in the active lists while the tracker is on, so an off
			// tracker needs no removal.
			removeAccumulatorIfActive( tracker );
			tracker.notifyListenersOfAgedMetric( );
			tracker.removeAllListeners( );
		}
	}
	
	/**
	 * Signal if the given metric is MetricShutOff.
	 *
	 * @param metric The metric being queried.
	 * @return true if metric is MetricShutOff and false otherwise.
	 */
	public boolean isMetricShutOff( AgentMetric metric ) {
		wilyAssert( false );
		
		MetricRecordingTracker tracker = getTrackerForMetric( metric );
		if (tracker != null)
		    return tracker.isMetricShutOff();
		else
		    return false;
	}
		
	/**
	 * Set the pseudo-global record state of this administrator.
	 * <p>
	 * <em>Note:</em> This method does <b>not</b> alter the underlying
	 * metric recording state for every metric tracked by this
	 * class.  iff a metric has an individual
	 * "on" state, then it will turn on this class's accumulators
	 * where applicable.
	 * 
	 * @param isShutOff true if the class is to be shutOff for all metrics.
	 */
	public void setGlobalShutOff( boolean isShutOff ) {
		Enumeration trackersSnapshot = null;
		boolean globalShutOffSnapshot = false;
		synchronized ( this ) {
			if ( isShutOff != fGlobalShutOff ) {
				fGlobalShutOff = isShutOff;
				// The tracker table is cloned under the lock, and the toggles below run under the
				// same lock against that copy. A call that does not change the state does
				// nothing.
				trackersSnapshot = ( (Hashtable) fMetricRecordingTrackers.clone( ) ).elements( );
				globalShutOffSnapshot = fGlobalShutOff;
			}
			if ( trackersSnapshot != null ) {
				while ( trackersSnapshot.hasMoreElements( ) ) {
					MetricRecordingTracker tracker = (MetricRecordingTracker) trackersSnapshot.nextElement( );
					if ( globalShutOffSnapshot ) {
						// The accumulator is only moved when the tracker says its effective state
						// changed, which keeps the active lists free of duplicates.
						if ( tracker.shutGlobalToggleOff( ) ) {
							deactivateAccumulator( tracker.getDataAccumulator( ) );
						}
					} else {
						if ( tracker.turnGlobalToggleOn( ) ) {
							activateAccumulator( tracker.getDataAccumulator( ) );
						}
					}
				}
			}
		}
	}
	
	/**
	 * Get the pseudo-global record state of this administrator.
	 *	
	 * @return The pseudo-global shutoff state of metrics harvested by this administrator.
	 */
	public synchronized boolean getGlobalShutOff( ) {
		return fGlobalShutOff;
	}
	
	/**
	 * Reset the recording of all tracked metrics
	 * to be turned on.
	 */
	public synchronized void turnOnAllToggles( ) {
		Enumeration trackers = fMetricRecordingTrackers.elements( );
		while ( trackers.hasMoreElements( ) ) {
			MetricRecordingTracker tracker = (MetricRecordingTracker) trackers.nextElement( );
			if ( tracker.turnMetricOn( ) ) {
				activateAccumulator( tracker.getDataAccumulator( ) );
			}
		}
	}
		
	/**
	 * Turn on the recording of the given metric.
	 *
	 * @param metric The metric being modified.
	 */
	public synchronized void turnMetricOn( AgentMetric metric ) {
		wilyAssert( false );
		MetricRecordingTracker tracker = getTrackerForMetric( metric );
		if ( tracker != null ) {
			if ( tracker.turnMetricOn( ) ) {
				activateAccumulator( tracker.getDataAccumulator( ) );
			}
		}
	}
	
	/**
	 * Turn the recording of the given metric off.
	 *
	 * @param metric The metric being modified.
	 */
	public synchronized void shutMetricOff( AgentMetric metric ) {
		wilyAssert( false );
		MetricRecordingTracker tracker = getTrackerForMetric( metric );
		if ( tracker != null ) {
			if ( tracker.shutMetricOff( ) ) {
				deactivateAccumulator( tracker.getDataAccumulator( ) );
			}
		}
	}
	
	/**
	 * Add the accumulator from <tt>tracker</tt> iff the record state of the given tracker
	 * specified that data should be accumulated.
	 * 
	 * @param tracker The tracker being operated on.
	 */
	private void addAccumulatorIfActive( final MetricRecordingTracker tracker ) {
		if ( ! tracker.isMetricShutOff( ) ) {
			addAccumulator( tracker.getDataAccumulator( ) );
		}
	}
	
	/**
	 * Remove the accumulator from <tt>tracker</tt> iff the record state of the given tracker
	 * specified that data should be accumulated.
	 * 
	 * @param tracker The tracker being operated on.
	 */
	private void removeAccumulatorIfActive( final MetricRecordingTracker tracker ) {
		if ( ! tracker.isMetricShutOff( ) ) {
			removeAccumulator( tracker.getDataAccumulator( ) );
		}
	}
	
	/**
	 * Restart data gathering in the given accumulator.
	 * <p>
	 * This method will immediately reset the underlying gatherer
	 * in the accumulator as well as add the accumulator to the
	 * currently active accumulator list.
	 * 
	 * @param accumulator The accumulator being activated.
	 */
	private void activateAccumulator( final IDataAccumulator accumulator ) {
		// The gatherer is reset before the accumulator becomes active, so no stale interval data
		// is harvested.
		accumulator.IDataAccumulator_getGatherer( ).IGatherer_reset( MasterClock.currentTimeMillis( ) );
		addAccumulator( accumulator );
	}
	
	/**
	 * Pause data gathering in the given accumulator.
	 * <p>
	 * This method will immediately reset the underlying gatherer
	 * in the accumulator as well as remove the accumulator from the
	 * currently active accumulator list.
	 * 
	 * @param accumulator The accumulator being deactivated.
	 */
	private void deactivateAccumulator( final IDataAccumulator accumulator ) {
		// The accumulator is removed from the active lists before its gatherer is reset.
		removeAccumulator( accumulator );
		accumulator.IDataAccumulator_getGatherer( ).IGatherer_reset( MasterClock.currentTimeMillis( ) );
	}
	
	/**
	 * Append the given <tt>IDataAccumulator</tt> instance to
	 * one of the <tt>Vector</tt> instances in which active
	 * accumulators are maintained.  The correct <tt>Vector</tt>
	 * is chosen by testing whether the accumulator is constant
	 * or not.
	 * 
	 * @param accumulator
	 */
	private void addAccumulator( final IDataAccumulator accumulator ) {
		if ( accumulator.IDataAccumulator_isConstant( ) ) {
			// Constant accumulators are also queued as newly active, so non-initial timeslices
			// harvest them only once after activation. The inner lock matches the one in
			// getAccumulatorsToHarvest.
			synchronized( fNewlyActiveConstantDataAccumulators ) {
				fNewlyActiveConstantDataAccumulators.addElement( accumulator );
			}
			fActiveConstantDataAccumulators.addElement( accumulator );
		} else {
			fActiveNonConstantDataAccumulators.addElement( accumulator );
		}
	}
	
	/**
	 * Remove the given <tt>IDataAccumulator</tt> instance from
	 * one of the <tt>Vector</tt> instances in which active
	 * accumulators are maintained.  The correct <tt>Vector</tt>
	 * is chosen by testing whether the accumulator is constant
	 * or not.
	 * 
	 * @param accumulator
	 */
	private void removeAccumulator( final IDataAccumulator accumulator ) {
		if ( accumulator.IDataAccumulator_isConstant( ) ) {
			synchronized( fNewlyActiveConstantDataAccumulators ) {
				fNewlyActiveConstantDataAccumulators.removeElement( accumulator );
			}
			fActiveConstantDataAccumulators.removeElement( accumulator );
		} else {
			fActiveNonConstantDataAccumulators.removeElement( accumulator );
		}
	}
	
	/**
	 * Register the given listener to be called when the
	 * metric is turned on or turned off.
	 * <p>
	 * If the metric is unknown to this class or the listener
	 * is null, nothing happens.
	 * <p>
	 * You should call {@link #removeMetricRecordingListener}
	 * after you are done with your listener registration.
	 * 
	 * @param metric The metric being assigned as an on/off listener.
	 * @param listener The listener instance to call when the metric is turned on/off.
	 */
	public void addMetricRecordingListenerWithRewind( AgentMetric metric, IMetricRecordingListener listener ) {
		wilyAssert( false );
		wilyAssert( false );
		MetricRecordingTracker tracker = getTrackerForMetric( metric );
		wilyAssert( false );
		if ( tracker != null && listener != null) {
			tracker.addMetricRecordingListenerWithRewind( listener );
		}
	}
	
	/**
	 * Unregister the given listener to be called when the
	 * metric is turned on or turned off.
	 * 
	 * @param metric The metric specified.
	 * @param listener The listener instance being removed from being called when an on/off event occurs.
	 */
	public void removeMetricRecordingListener( AgentMetric metric, IMetricRecordingListener listener ) {
		wilyAssert( false );
		wilyAssert( false );
		MetricRecordingTracker tracker = getTrackerForMetric( metric );
		wilyAssert( false );
		if ( tracker != null && listener != null ) {
			tracker.removeMetricRecordingListener( listener );
		}
	}
	
	/**
	 * Return the snapshot of data for this timeslice.
	 * 
	 * @return The snapshot of data for this timeslice.
	 */
	public synchronized TimesliceMetricSnapshot getTimesliceMetricSnapshot( boolean initialTimeslice ) {
		return new TimesliceMetricSnapshot( getAndClearNewMetrics( initialTimeslice ),
											getAccumulatorsToHarvest( initialTimeslice ),
											getAndClearDeadMetrics( initialTimeslice ) );
	}
	
	/**
	 * Return the <tt>List</tt> of <tt>IDataAccumulator</tt> instances which are to be
	 * harvested on this interval.  Also clears out the list of accumulators which are
	 * currently considered to be "newly active."
	 * 
	 * @param initialTimeslice Whether this is the first timeslice.
	 * @return The <tt>List</tt> of <tt>IDataAccumulator</tt> instances
	 * which are to be harvested on this interval.
	 */
	private Vector getAccumulatorsToHarvest( final boolean initialTimeslice ) {
		final Vector result;
		synchronized( fNewlyActiveConstantDataAccumulators ) {
			// The first timeslice harvests every active accumulator. Later timeslices harvest all
			// non-constant accumulators but only the constant ones that became active since the
			// last harvest, and that newly active list is always cleared here.
			if ( initialTimeslice ) {
				result = WilyUtilities.combineVectorContents( fActiveConstantDataAccumulators,
															  fActiveNonConstantDataAccumulators );
			} else {
				result = WilyUtilities.combineVectorContents( fNewlyActiveConstantDataAccumulators,
															  fActiveNonConstantDataAccumulators );
			}
			fNewlyActiveConstantDataAccumulators.removeAllElements( );
		}
		return result;
	}
	
	/**
	 * Retrieve the currently "new" metrics recorded by this
	 * administrator instance.  This method clears the list
	 * of currently new metrics and returns an array of all
	 * such metrics that were found.
	 * 
	 * @param initialTimeslice Whether this is the initial timeslice - in which case all
	 * metrics will be placed in the returned array.
	 * @return The list of currently new metrics.
	 */
	private AgentMetric[] getAndClearNewMetrics( final boolean initialTimeslice ) {
		if ( initialTimeslice ) {
			// On the initial timeslice every tracked metric is reported as new, so the pending new
			// list is discarded.
			fNewMetrics.removeAllElements( );
			return getAllMetrics( );
		}
		return copyAndClearContentsOfMetricVector( fNewMetrics );
	}
	
	/**
	 * Retrieve the currently "dead" metrics recorded by this
	 * administrator instance.  This method clears the list
	 * of currently dead metrics and returns an array of all
	 * such metrics that were found.
	 * 
	 * @param initialTimeslice Whether this is the initial timeslice - in which case
	 * the list is cleared and an empty array is returned.
	 * @return The list of currently dead metrics.
	 */
	private AgentMetric[] getAndClearDeadMetrics( final boolean initialTimeslice ) {
		if ( initialTimeslice ) { // the initial timeslice reports all tracked metrics as new,
			                    // so no dead metrics are reported.
			fDeadMetrics.removeAllElements( );
			return kEmptyMetricArray;
		}
		return copyAndClearContentsOfMetricVector( fDeadMetrics );
	}
	
	/**
	 * Return an array which contains all <tt>AgentMetric</tt>
	 * data of which this administrator is aware.  This list does not have
	 * any specific ordering and is used as the set of currently active
	 * metrics for the first timeslice in which the listener attaches.
	 * 
	 * @return The list of all <tt>AgentMetric</tt> instances of which this
	 * administrator is aware.
	 */
	private AgentMetric[] getAllMetrics( ) {
		// This runs only from synchronized callers; it relies on the tracker table not changing
		// between the size call and the enumeration.
		final AgentMetric[] metrics = new AgentMetric[ fMetricRecordingTrackers.size( ) ];
		final Enumeration hashKeys = fMetricRecordingTrackers.keys( );
		int index = 0;
		while ( hashKeys.hasMoreElements( ) ) {
			metrics[ index++ ] = (AgentMetric) hashKeys.nextElement( );
		}
		return metrics;
	}
	
	/**
	 * Return a <tt>LinkedList</tt> instance which contains at most
	 * <tt>metricCount</tt> of the <tt>AgentMetrics</tt> of which this
	 * administrator is aware, continuing where the previous call stopped.
	 * 
	 * @param metricCount The maximum number of metrics to return.
	 * @return LinkedList or null
	 */
	private LinkedList getAllMetrics(int metricCount) {
		LinkedList metrics = new LinkedList();
		int metricSize = fMetrics.size() ;
		int metricEndIterator ; // end point for the goodmetrics
		// If requested more metrics than real metrics return all metrics. 
		// iterate through all metrics and reset fMetricIterator to 0..
		if(metricCount >= metricSize) {
			fMetricIterator = 0 ; 
			metricEndIterator = metricSize;
		}
		else {
			// Metrics may have been removed from the list since the last call,
			// so fMetricIterator can be past the end of the list.
			if(fMetricIterator >= metricSize)
				fMetricIterator = 0 ;
			
			// Near the end of the list the chunk is cut at the end and does not wrap around.
			// Example: with 10 metrics, a cursor at 8 and a count of 5, only indexes 8 and 9 are
			// returned, and the next call restarts at 0.
			if(fMetricIterator+metricCount >= metricSize)
				metricEndIterator = metricSize;
			else
				metricEndIterator= fMetricIterator + metricCount;
		}
		try {
			// The loop re-checks the live size on each pass, because fMetrics can shrink between
			// the size snapshot above and this loop. It stops at the first null element, and
			// fMetricIterator advances one step per metric returned.
			for (int i = fMetricIterator ; i < metricEndIterator && i < fMetrics.size() && fMetrics.get(i) != null;  ++i) {
				metrics.add((AgentMetric) (fMetrics.get(i)));
				fMetricIterator++;
			}
		}
		catch (ArrayIndexOutOfBoundsException aie ) {
			// The list can shrink concurrently; restart from the beginning next time.
			metrics = null;
			// On a concurrent shrink the call returns null rather than a partial chunk, and the
			// caller skips this round.
			fMetricIterator =  0;
		}
		
		return metrics;
	}
	
	/**
	 * Return the contents of the given raw <tt>Vector</tt> instance
	 * in a packed array.
	 * <p>
	 * After placing the data into an array, the contents of the
	 * <tt>Vector</tt> are cleared.
	 * 
	 * @param metrics The given <tt>Vector</tt> instance.
	 * @return The contents of the given raw <tt>Vector</tt> instance,
	 * packed into a <tt>AgentMetric</tt> array.
	 */
	private AgentMetric[] copyAndClearContentsOfMetricVector( final Vector metrics ) {
		final int size = metrics.size( );
		if ( size > 0 ) {
			final AgentMetric[] metricsArray = new AgentMetric[ size ];
			metrics.copyInto( metricsArray );
			metrics.removeAllElements( );
			return metricsArray;
		}
		return kEmptyMetricArray;
	}
	
	/**
	 * Return the number of <tt>AgentMetric</tt> instances
	 * recorded by this administrator.
	 * 
	 * @return The number of metric instances recorded by this administrator.
	 */
	public int getMetricCount( ) {
		return fMetricRecordingTrackers.size( );
	}
	
	/**
	 * Return the accumulator for the given metric.
	 * 
	 * @param metric The <tt>AgentMetric</tt> instance which is being
	 * searched for its data accumulator.
	 * @return The {@link IDataAccumulator} instance for the given
	 * metric.
	 */
	public IDataAccumulator getDataAccumulator( AgentMetric metric ) {
		wilyAssert( false );
		MetricRecordingTracker tracker = getTrackerForMetric( metric );
		if ( tracker != null ) {
			return tracker.getDataAccumulator( );
		} else {
			return null;
		}
	}
	
	/**
	 * Lookup the tracker for the given metric.  If
	 * null is given, then this method returns null.
	 * 
	 * @param metric The <tt>AgentMetric</tt> whose
	 * tracker is being searched.
	 * @return The tracker to which the given metric has been mapped.
	 */
	private MetricRecordingTracker getTrackerForMetric( AgentMetric metric ) {
		if ( metric == null )
		 return null;// special case no tracker
		else
		 return (MetricRecordingTracker) fMetricRecordingTrackers.get( metric );
	}
	
	/**
	 * Create a record tracker instance for the given metric.
	 * 
	 * @param metric The metric being tracked.
	 * @param accumulator The accumulator the metric will map to.
	 * @return A registered tracker object for the given metric.
	 */
	private MetricRecordingTracker createRecordingTrackerForMetric( AgentMetric metric, IDataAccumulator accumulator ) {
		wilyAssert( false );
		
		// New trackers start with the current global shutoff state. The metric is added to
		// fMetrics, which is the list the chunked aging pass walks through.
		MetricRecordingTracker tracker = new MetricRecordingTracker( this, metric, fGlobalShutOff, false, accumulator );
		fMetricRecordingTrackers.put( metric, tracker );
		fMetrics.add(metric);
		return tracker;
	}
	
	/**
	 * Create a record tracker instance for the given metric.
	 * This record tracker is marked as sharing an element with
	 * a tracker for a different metric.
	 * 
	 * @param metric The metric being tracked.
	 * @param accumulator The accumulator the metric will map to.
	 * @return A registered tracker object for the given metric.
	 */
	private MetricRecordingTracker createRecordingTrackerForMetricOnSharedElement(AgentMetric metric, IDataAccumulator accumulator){
		MetricRecordingTracker result = createRecordingTrackerForMetric(metric,accumulator);
		result.setBasedOnSharedElement(true);
		return result;
	}
	
	private void removeCalledBackendMetrics(final String metricNameResource) {
		/* Remove any converged metric entry in the gatherer, the associated
	  		 metric and the record tracker.*/
		Map blameStackSnapshotMap = GathererFactory.getBlameStackSnapshotCache(metricNameResource);
       
		synchronized (blameStackSnapshotMap) {
			// The shared snapshot cache is locked while each gatherer drops the resource, and each
			// matching temporary called-backend metric is untracked before the resource entry is
			// removed.
			ArrayList gatherers = (ArrayList) blameStackSnapshotMap.get(metricNameResource);
			if (gatherers != null) {
				Iterator iter = gatherers.iterator();
			        while (iter.hasNext()) {
					BlameHandlingGatherer gatherer = (BlameHandlingGatherer) iter.next();
					gatherer.removeGatherer(metricNameResource);
					AgentMetric calledBackendAgentMetric = MetricNameUtils.createTemporaryCalledBackendMetric(gatherer,metricNameResource);
					untrackMetric(calledBackendAgentMetric);
				}
				blameStackSnapshotMap.remove(metricNameResource);
		        }
		}
		
	}
	
	/**
	 * Add the given listener to the internal call-back queue with the
	 * state indicating that the metric has been shut-off.
	 * 
	 * @param listener The listener to which a call-back is being queued.
	 * @param metric The metric whose state is being reported to the listener.
	 */
	void notifyListenerOfShutOffMetric( final IMetricRecordingListener listener, final AgentMetric metric ) {
		getNotificationQueue( ).IExecutionQueue_addExecutableItem( new MetricShutOffNotificationItem( listener, metric ) );
	}
	
	/**
	 * Add the given listener to the internal call-back queue with the
	 * state indicating that the metric has been turned on.
	 * 
	 * @param listener The listener to which a call-back is being queued.
	 * @param metric The metric whose state is being reported to the listener.
	 */
	void notifyListenerOfTurnedOnMetric( final IMetricRecordingListener listener, final AgentMetric metric ) {
		getNotificationQueue( ).IExecutionQueue_addExecutableItem( new MetricTurnedOnNotificationItem( listener, metric ) );
	}
	
	/**
	 * An object encapsulating a graph edge notification call-back
	 * that can run asynchronously by being queued and run by
	 * a separate notification thread.
	 */
	private static abstract class AMetricNotificationItem extends ASimpleExecutableItem {
		/** The listener to which the call-back is being made. */
		private final IMetricRecordingListener fListener;
		
		/** The metric to which an edge has been detected. */
		private final AgentMetric fMetric;
		
		/**
		 * Create an object representing a metric state change.
		 * 
		 * @param listener The listener to which this object is
		 * being registered.
		 * @param metric The metric which changes state.
		 */
		public AMetricNotificationItem( final IMetricRecordingListener listener, final AgentMetric metric ) {
			fListener = listener;
			fMetric = metric;
		}
		
		/**
		 * Get the listener associated with this object.
		 * 
		 * @return The listener associated with this object.
		 */
		protected final IMetricRecordingListener getListener( ) {
			return fListener;
		}
		
		/**
		 * Get the metric associated with this object.
		 * 
		 * @return The metric associated with this object.
		 */
		protected final AgentMetric getMetric( ) {
			return fMetric;
		}
	}
	
	/**
	 * An object encapsulating a "metric shut off" call-back.
	 */
	private static final class MetricShutOffNotificationItem extends AMetricNotificationItem {
		/**
		 * Create an object representing an "is shut off" metric
		 * state notification.
		 * 
		 * @param listener The listener being configured.
		 * @param metric The metric being reported.
		 */
		public MetricShutOffNotificationItem( final IMetricRecordingListener listener, final AgentMetric metric ) {
			super( listener, metric );
		}
		
		/* (non-Javadoc)
		 * @see com.dorratra.util.task.IExecutableItem#IExecutableItem_execute()
		 */
		public void IExecutableItem_execute( ) {
			getListener( ).IMetricRecordingListener_metricIsShutOff( getMetric( ) );
		}
	}
	
	/**
	 * An object encapsulating a "metric turned on" call-back.
	 */
	private static final class MetricTurnedOnNotificationItem extends AMetricNotificationItem {
		/**
		 * Create an object representing an "is turned on" metric
		 * state notification.
		 * 
		 * @param listener The listener being configured.
		 * @param metric The metric being reported.
		 */
		public MetricTurnedOnNotificationItem( final IMetricRecordingListener listener, final AgentMetric metric ) {
			super( listener, metric );
		}
		
		/* (non-Javadoc)
		 * @see com.dorratra.util.task.IExecutableItem#IExecutableItem_execute()
		 */
		public void IExecutableItem_execute( ) {
			getListener( ).IMetricRecordingListener_metricIsTurnedOn( getMetric( ) );
		}
	}
		
	/**
	 * Set the shutoff property of the special AgentMetric that
	 * represents the global shutoff state to the given state.
	 * 
	 * <p>
	 * @param metric the Tmax metric that represents a metric to be shutoff or turned on.
	 * @param isShutOff state of the metric. 
	 */
	public void setShutOffState( final com.dorratra.introscope.spec.metric.AgentMetric metric, final boolean isShutOff ) {
		fShutoffService.setMetricShutoffState(metric, isShutOff);
	}
	/**
	 * Remove the metric as well as notify all listeners of the metric's demise.
	 * 
	 * @param metric the metric to be removed.
	 * @param dataAccumulator the data accumulator associated with this metric.
	 */
	private void removeMetricBasedOnSharedElement(AgentMetric metric, IDataAccumulator dataAccumulator){
		untrackMetric(metric);
		// The metric is untracked first, so its listeners hear of the aging before the metric and
		// its accumulator are marked for removal.
		metric.remove();
		dataAccumulator.setRemoval();
	}

	// see implementor for parameter docs
	public void removeMetricData(int dataChunkSize, MetricExclusionFilter metricExclusionFilter, int timeslicesBeforeRemoval) {
		int errorCount = 0;
		boolean metricsRemoved = false;
		int numberOfMetricsRemoved = 0;
		AgentMetric currentMetric = null;
		// Only one chunk of at most dataChunkSize metrics is examined per call, so repeated calls
		// walk through the full set of metrics.
		LinkedList agentMetrics = getAllMetrics(dataChunkSize);
		if (agentMetrics == null)
			return ;
		try {
			// errorCount is local and starts at 0, so this early return never fires within a
			// single call.
			if (errorCount > 10) {
				return;
			}
			Iterator agentMetricsIterator = agentMetrics.iterator();

			String metricNameResource = null;

			while (agentMetricsIterator.hasNext() ) {
				// This boolean flag is used to check whether the
				// currentMetric is already part of the Metric Group.
				boolean metricGroupExists = false;
				currentMetric = (AgentMetric) agentMetricsIterator.next();				
				String metricURL = currentMetric.getAttributeURL();
				
				// Metrics rejected by the exclusion filter are not considered for removal.

				if (!metricExclusionFilter.isOK(metricURL)) {
					continue;
				}
				
		metricNameResource = currentMetric.getAgentMetricPrefix().getPathURL();
				if (currentMetric != null) {
					MetricRecordingTracker tracker = getTrackerForMetric(currentMetric);
					if (tracker != null) {
						IDataAccumulator dataAccumulator = tracker.getDataAccumulator();
						if (!dataAccumulator.IDataAccumulator_hasNewData(timeslicesBeforeRemoval)) {
							// A metric with no new data is removed together with its whole group,
							// but only if no group member is excluded by the filter or still has
							// new data. A group that does not actually contain this metric's URL
							// is left intact.
							Collection metricGroup = getMetricGroup(metricNameResource);
							// The metric is part of an metric group
							if (metricGroup != null) {
								boolean allMetricsPass = false;
								for(Iterator iter =metricGroup.iterator(); iter.hasNext(); ) {
									AgentMetric metricIndex = (AgentMetric)iter.next();
									if (metricIndex == null)
										break;
									// At least one metric of the metric group is rejected
									// by the filter. So we are not going to remove any
									// metric from that MetricGroup.
									if (!metricExclusionFilter.isOK(metricIndex.getAttributeURL())) {
										allMetricsPass = true;
										break;
									}
									MetricRecordingTracker trackerForMetricInGroup = getTrackerForMetric(metricIndex);
									if (trackerForMetricInGroup != null) {
										IDataAccumulator dataAccumulatorForMetricInGroup = trackerForMetricInGroup.getDataAccumulator();
										if (dataAccumulatorForMetricInGroup != null) {
				    							if (dataAccumulatorForMetricInGroup.IDataAccumulator_hasNewData(timeslicesBeforeRemoval)) {
				    								allMetricsPass = true;
				    							}
									}
				    					}
									// Check if at least one metric of the metric group
									// matches the current metric.
									if (metricIndex.getAttributeURL().equals(currentMetric.getAttributeURL() )) {
				    					metricGroupExists = true;
									}
								}
								// None of the metrics of this metricGroup have
								// any new data recorded
								// Hence, we are going to remove all those metrics
								// at once. Ulteriorly, the metric group itself
								// is being removed.
								if (!allMetricsPass && metricGroupExists) {
				    					// Remove the group  
									// Check whether the metrics are based on shared element			    					
				    					if(tracker.isBasedOnSharedElement()) {
				    						for(Iterator iter =metricGroup.iterator(); iter.hasNext(); ) {
				    							AgentMetric metricToBeRemoved = (AgentMetric)iter.next();
													MetricRecordingTracker trackerToBeRemoved = getTrackerForMetric(metricToBeRemoved);
													if (trackerToBeRemoved != null ) {
				    								IDataAccumulator dataAccumulatorToBeRemoved = trackerToBeRemoved.getDataAccumulator();
														if ( dataAccumulatorToBeRemoved != null) {
				    								removeMetricBasedOnSharedElement(metricToBeRemoved, dataAccumulatorToBeRemoved);
				    								// Number of metrics removed
				    								// is incremented.
				    								numberOfMetricsRemoved++;
				    							}
				    					}
				    				}
				    				} else {
				    					for(Iterator iter =metricGroup.iterator(); iter.hasNext(); ) {
				    						numberOfMetricsRemoved++;	    					
				    						getAgent().IAgent_getDataAccumulatorFactory().removeMetric( (AgentMetric) iter.next());
				    					}
										removeCalledBackendMetrics(metricNameResource);
				    				}
				    				metricsRemoved = true;
				    				// The group entry is dropped after its members are removed, so
				    				// later metrics with the same prefix are no longer treated as
				    				// grouped.
				    				removeMetricGroup(metricNameResource);
				    				continue;
				    			} else if (!metricGroupExists){
				    				if (tracker.isBasedOnSharedElement()) {
				    						removeMetricBasedOnSharedElement(currentMetric, dataAccumulator);
				    				} else {
											getAgent().IAgent_getDataAccumulatorFactory().removeMetric(currentMetric);
				    				}
                  	numberOfMetricsRemoved++;
									    		 metricsRemoved = true;
								    	}
										} else {
								// The metric is not part of any metric group.
								// Here the metric is removed.
											if (tracker.isBasedOnSharedElement()) {
									removeMetricBasedOnSharedElement(currentMetric, dataAccumulator);
											} else {
											getAgent().IAgent_getDataAccumulatorFactory().removeMetric(currentMetric);
											removeCalledBackendMetrics(metricNameResource);
							}
											//	Increase the number of metrics removed.
	                        numberOfMetricsRemoved++;   
											metricsRemoved = true;
								}
							}
				}
			}
			}
				// The factory's removal key is updated only when at least one metric was actually
				// removed.
				if (metricsRemoved) {
					// Metric removal has been handled completely. We need to update the removal metric key.
					getAgent().IAgent_getDataAccumulatorFactory().updateRemovalMetricKey();
					getAgent().IAgent_getModuleFeedback().verbose(new StringBuffer().append("Agent Metric Aging: number of metrics removed are ")
						.append(numberOfMetricsRemoved).toString());
            	}
        	} catch (AgentNotAvailableException e) {
        	 errorCount++;
        	} catch (ArrayIndexOutOfBoundsException aibe) {
        		errorCount++;
        	} catch (NullPointerException npe) {
				errorCount++;
        	}	
    	}
	
	/**
	 * This method is used to add metrics to a metric group. 
	 * This is a Group of metrics represented by some key.
	 * @param metricKey
	 * @param metrics
	 */
	public void addMetricGroup(String metricKey, Collection metrics) {
		if (metricKey == null || metrics == null) 
			return;
		// add the metrics to the metric group.
		Set metricSet = null;
		Map metricGroupMap = getMetricGroupMap(metricKey);
		synchronized(metricGroupMap) {
			metricSet = (Set)(metricGroupMap.get(metricKey));
			if (metricSet == null) {
				metricSet = new HashSet();
				metricGroupMap.put(metricKey,metricSet);
		    }
			// Groups only grow here. A Set keeps a metric from being added twice, and a key seen
			// for the first time gets a new empty set.
			metricSet.addAll(metrics);
		}
	}

	/**
	 * Get the metric group corresponding to the metricKey
	 * @param metricKey
	 * @return Set of objects corresponding to the metricKey
	 */
	public Collection getMetricGroup(String metricKey) {
		Map metricGroupMap = getMetricGroupMap(metricKey);
		Collection metrics = null;
		synchronized(metricGroupMap){
			metrics = (Collection)(metricGroupMap.get(metricKey));
		}
		return metrics;
	}
	
	/**
	 * Deletes the metric group represented by the given metricKey
	 * @param metricKey
	 */
	public void removeMetricGroup(String metricKey) {
		Map metricGroupMap = getMetricGroupMap(metricKey);
		synchronized(metricGroupMap) {
			metricGroupMap.remove(metricKey);
		}
	}

	/**
	 * Checks whether the HashMap has been updated since the timestamp specified as the parameter.
	 * @param timestamp
	 * @return true or false
	 */
	public boolean hasUpdatedSince(long timestamp) {
		// This is true only when the given time is strictly earlier than the last time set, so
		// equal times count as not updated.
		return  timestamp < fUpdateTimestamp.getTimestamp();
	}
	
	/**
	 * Sets the Metric Group Hashtable updated timestamp.
	 * @param timestamp
	 */
	public void setUpdateTimestamp(long timestamp) {
		fUpdateTimestamp = new OneUseTimestamp(timestamp);
	}

	private Map getMetricGroupMap(String key) {
			// Each key always maps to the same bucket, so the add, get and remove calls for one
			// key lock the same map. Keys in other buckets do not contend with each other.
			int index  = getIndex(key) ;
			return fMetricGroups[index];
	}

	private int getIndex(String key) {
		 // Picks one of the 256 group maps from bits 3..10 of the key's hash code; the arithmetic
		 // shift keeps the sign, but the mask keeps the index in 0..255. Example: a hash of 0x1234
		 // shifted right by 3 is 0x246, and masked with 0xFF that gives 0x46, which is index 70.
		 int index  = ((key.hashCode() >> 3) & kMask) ;
		 return index ;
	}

	private static IAgent getAgent() throws AgentNotAvailableException {
		return AgentShim.getAgent();
	}
}
