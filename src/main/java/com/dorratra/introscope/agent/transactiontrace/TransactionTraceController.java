package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.KTransactionTraceConstants;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.adt.WeakHashSet;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class TransactionTraceController implements ITransactionTraceListener {
 	
	/**
	 * The allocator of transaction recording blame stacks, which receives the current filter snapshot.
	 */
	private final TransactionRecordingBlameStackAllocator fAllocator;
	
	private final ITransactionTraceListener fListener;
	private final MetricRecordingAdministrator fAdministrator;
	private final IntervalHeartbeat fHeartbeat;
	private final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;
	private final ITransactionEnvironment fTransactionEnv;
	
	private FilterRepository fFilterRepository;
	private int fReportingLimit;
	private int fReportedTransactions;
	private boolean fLoggedOverLimit;
	private FirstNPerIntervalSamplingFilter fFirstNPerIntervalSamplingFilter;
	 /**
     * <p>
	 * True if the Transaction Trace sampling interval has been set
	 * </p>
     */
	public boolean fIsTTSamplingIntervalSet = false;
	 /**
     * <p>
	 * True if the Transaction Trace samples per interval has been set
	 * </p>
     */
	public boolean fIsTTSamplesPerIntervalSet = false;
	/**
	 * A set of listeners for change notifications for filter repositories.
	 */
	private WeakHashSet fFilterChangeListeners;
	
	private final Set fSupportedFilterTypes;
	private final Object fFilterLock = new Object();
	private final Object fReportingLock = new Object();
	private final Object fListenerLock = new Object();
	private IAgent fAgent;
 	/**
     * Have permanent filters been initialized?
     */
	private volatile boolean fAreFiltersInitialized = false;
	
	
	/**
	 * The value here only feeds log messages; the reset timer uses its own literal 15 seconds.
	 */
	private static final int kReportingLimitPeriodInSeconds = 15;			//every 15 seconds we reset our "over limit" state, allowing at most default limit to be reported
	private static final int kDefaultReportingLimit = 200;					//default number of transactions that we allow to be reported every 15 seconds
	private static final String kTailFilterPropagateProperty =		"introscope.agent.transactiontracer.tailfilterPropagate.enable";
	
	private static Module fModule;
	private TransactionPropagationConfigurationProperty fIsTailFilterPropagateEnabledProperty;
	
	/**
	 * Whether session id propagation is enabled
	 */
	private volatile boolean fIsSessionEnabled;



	// array manages order of execution and the filter repository tracks which filters are permanent.
	class FilterRepository extends ArrayList { //thread safe using external lock
		private Set permanent;
		public volatile long lastUpdatedPermanent = System.currentTimeMillis();
		
		FilterRepository() {
			this.permanent = new HashSet();
		}
		public Object remove(int index) {
			lastUpdatedPermanent = System.currentTimeMillis();
			Object removed = super.remove(index); //invoke ArrayList.remove(int index);
			this.permanent.remove(removed);
			return removed;
		}
		public boolean remove(Object filter) { 
			lastUpdatedPermanent = System.currentTimeMillis();
			boolean isRemoved = super.remove(filter); //invoke ArrayList.remove(Object)
			this.permanent.remove(filter);
			return isRemoved;
		}
		public void addPermanent(ITransactionTraceFilter filter) {
			lastUpdatedPermanent = System.currentTimeMillis();
			super.add(filter); //invoke ArrayList.add(Object)
			permanent.add(filter);
		}
		/**
		 * If the filter was added as permanent earlier, it is demoted here. The list then holds it
		 * twice, but it is in the permanent set zero times.
		 */
		public void addTransient(ITransactionTraceFilter filter) {
			lastUpdatedPermanent = System.currentTimeMillis();
			super.add(filter);
			permanent.remove(filter);
		}
		
		public Set getPermanentFilters() {
			return permanent;
		}
		
		/**
		 * Returns size() when every filter is permanent, and 0 for an empty repository.
		 */
		public int getFirstNonPermanentFilterIndex() {
			for (int i = 0; i < size(); i++) {
				if (!permanent.contains(get(i)))
					return i;
			}
			return size();
		}
		
		/**
		 * The iterator's remove is used so the list can be changed while it is being walked. The
		 * timestamp is bumped only when something is actually removed.
		 */
		public void removeTransient() {
			Iterator i = this.iterator();
			while (i.hasNext()) {
				Object filter = i.next();
				if (!permanent.contains(filter)) {
					lastUpdatedPermanent = System.currentTimeMillis();
					i.remove();
				}
			}
		}		
	} 
	
 	
 	 /**
 	  * Constructs an instance of TransactionTraceController. This instance is basically the controller
 	  * of all aspects of transaction tracing. It maintains the factory of tracing objects as well as the resouces for
 	  * transaction tracing.
 	  * @param configManager the configuration manager
 	  * @param module the module
 	  * @param listener the transaction trace listener 
 	  * @param agent the agent instance
 	  * @param administrator the metric recording administrator 
 	  * @param componentTracer the ComponentTracer instance for the agent
 	  * @param heartbeat the heartbeat instance
 	  * @param feedback the ModuleFeedBackChannel instance
 	  * @param localizer the IStringLocalizer instance
 	  */
 	 public TransactionTraceController(ConfigurationManager configManager, Module module, ITransactionTraceListener listener, IAgent agent, MetricRecordingAdministrator administrator,
		 ComponentTracer componentTracer, IntervalHeartbeat heartbeat, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		
		 fAgent = agent;
		fAllocator = new TransactionRecordingBlameStackAllocator(configManager, module, feedback, localizer, this, new ITransactionTraceFilter[0], componentTracer);
		fListener = listener;
		fAdministrator = administrator;
		fHeartbeat = heartbeat;
		fFeedback = feedback;
		fLocalizer = localizer;
		fTransactionEnv = componentTracer;
		// This must run after fFeedback and fLocalizer are set, because loadReportingLimit logs
		// through them.
		loadConfiguration(fAgent.IAgent_getIndexedProperties());
		fAreFiltersInitialized = false;
		// Every 15000 ms this heartbeat behaviour sets the reported count to zero and re-arms the
		// one-time over-limit message.
		fHeartbeat.addBehavior(new ReportingLimitResetBehavior(), "Reporting Limit Reset Behavior", true, kReportingLimitPeriodInSeconds*1000L, true);

		fFilterRepository = new FilterRepository();
		fReportedTransactions = 0;
		fLoggedOverLimit = false;
		fSupportedFilterTypes = new HashSet();
		addDefaultFilterTypes();
		fFilterChangeListeners = new WeakHashSet();
		fModule = module;
		fIsTailFilterPropagateEnabledProperty = new TransactionPropagationConfigurationProperty(agent);
		//add the agent property to the configuration manager
		fAgent.IAgent_getConfigurationManager().add(fIsTailFilterPropagateEnabledProperty, true);
		//adding sessionid parameter control property
    	SessionIdPropagationConfigurationProperty sessionIdPropertyChangeProperty = new SessionIdPropagationConfigurationProperty(agent);
    	fAgent.IAgent_getConfigurationManager().add(sessionIdPropertyChangeProperty, true);
	}	 	 
 	 /**
 	  * Adds the default filter types to the supported set of filter types for transaction trace
 	  */
	private void addDefaultFilterTypes() {
		for (int i = 0; i < KTransactionTraceConstants.kAgentTransactionTraceFilterTypes.length; i++)
			fSupportedFilterTypes.add(new Integer(KTransactionTraceConstants.kAgentTransactionTraceFilterTypes[i]));
	} //end addDefaultFilterTypes()
	
 	 /**
 	  * Register the transaction trace filter change listener
 	  * @param listener the ITransactionTraceFilterChangeListener to register
 	  */
	public void registerTransactionTraceFilterChangeListener(ITransactionTraceFilterChangeListener listener) {
		synchronized (getListenerLock()) {
			fFilterChangeListeners.add(listener);
		}
	}
	 /**
 	  * Unregister the transaction trace filter change listener
 	  * @param listener the ITransactionTraceFilterChangeListener to be unregistered
 	  */
	public boolean unregisterTransactionTraceFilterChangeListener(ITransactionTraceFilterChangeListener listener) {
		boolean res = false;
		synchronized (getListenerLock()) {
			res = fFilterChangeListeners.remove(listener);
		}
		return res;
	}
	
	 public int getFirstNonPermanentFilterIndex() {
		 synchronized (getFilterLock()) { 
			 return fFilterRepository.getFirstNonPermanentFilterIndex();
		}
	 }
	 
	 public ITransactionTraceFilter getFilterAt(int index) {
		 synchronized (getFilterLock()) { 
			if (index >= fFilterRepository.size())
		 		throw new ArrayIndexOutOfBoundsException();
		 	return (ITransactionTraceFilter)fFilterRepository.get(index);
		}
	 }
	 
	 /**
	  * @return the millis at which permanent filters were last updated, or Long.MAX_VALUE, if filters are not yet initialized
	  */
	 public long getLastUpdatedPermanentFilters() {
	 	// The volatile flag is read without the filter lock. Long.MAX_VALUE before initialization
	 	// lets callers treat "not initialized" as newer than any timestamp they hold.
	 	if (fAreFiltersInitialized)
	 		return fFilterRepository.lastUpdatedPermanent;
	 	else
	 		return Long.MAX_VALUE;
	 }
	 
	/**
	 * @return a copy of the permanent filters, or an empty set if filters are not yet initialized
	 */
	public Set getPermanentFilters() {
		// A copy is returned so callers can iterate it without holding the filter lock.
		if (fAreFiltersInitialized)
			return new HashSet(fFilterRepository.getPermanentFilters());
		else
			return new HashSet();		
	}
 	 
	/**
	 * The flag is checked under the filter lock, so the permanent filters are added only once even
	 * if several threads call this. The allocator is refreshed on every call, including calls
	 * after initialization has already happened.
	 */
	void initializePermanentFilters() {
		synchronized (getFilterLock()) {
			if(!fAreFiltersInitialized) {
				// With sampling disabled, fFirstNPerIntervalSamplingFilter stays null, and the
				// sampling setters then do nothing except set their flags.
				boolean shouldSample = fAgent.IAgent_getIndexedProperties().safeGetBooleanProperty("introscope.agent.transactiontracer.sampling.enabled",
						true, fFeedback, fLocalizer);
				if(shouldSample){
					fFilterRepository.addPermanent(new URLSamplingTransactionTraceFilter(fFeedback, fLocalizer, fAgent)); // must be first in the array,
						//because ITransactionTraceListener_reportTransaction looks it up at index 0.
					fFirstNPerIntervalSamplingFilter = new FirstNPerIntervalSamplingFilter(fHeartbeat, fAgent.IAgent_getIndexedProperties(), fTransactionEnv, getModuleFeedback(), getStringLocalizer());
					fFilterRepository.addPermanent(fFirstNPerIntervalSamplingFilter);
					fFeedback.info("Started transaction sampling service"); //TODO: Use IStringLocalizer
					}
				fFilterRepository.addPermanent(new CrossJVMSympatheticTransactionTraceFilter(fFeedback, fTransactionEnv));
				fAreFiltersInitialized = true;
				}
		}
		updateAllocator();
	}
	 /**
 	  * Sets the transaction trace sampling interval
 	  * @param samplingInterval the sampling interval to set
 	  */

	public void setTTSamplingInterval(long samplingInterval){
		
		// Filters are initialized lazily here when sampling is not already set in the agent
		// properties. A null sampler counts as "not set", so the first call creates it.
		if(!isTransactionTracingSetInAgent()){
			initializePermanentFilters();
		}
		// Values of zero or less are not applied. They only produce a warning, and only if the
		// sampler exists.
		if(samplingInterval > 0 && fFirstNPerIntervalSamplingFilter!=null){
			synchronized (getFilterLock()) {	
				fFirstNPerIntervalSamplingFilter.updateSamplingInteval(samplingInterval);
				updateAllocator();
				getModuleFeedback().info(
						getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
								"Agent_Transaction_Trace_Sampling_Interval_Set_Message",
								String.valueOf(samplingInterval)));
			}
		}
		else if(fFirstNPerIntervalSamplingFilter!=null){
			getModuleFeedback().warn(
					getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
							"Agent_Transaction_Trace_Sampling_Interval_Negative_Value_Message",
							String.valueOf(samplingInterval)));
		}
		// The flag is set even when the value was rejected or no sampler exists.
		fIsTTSamplingIntervalSet = true;
	}
	 
	public boolean isTransactionTracingSetInAgent(){
		if(fFirstNPerIntervalSamplingFilter == null)
			return false;
		
		return fFirstNPerIntervalSamplingFilter.isSamplingSetInAgentProperties();
	}
	 /**
 	  * Sets the transaction trace samples per interval
 	  * @param samplesPerInterval the samples per interval to set
 	  */
	public void setTTSamplesPerInterval(int samplesPerInterval){
		
		if(!isTransactionTracingSetInAgent()){
			initializePermanentFilters();
		}
		// As with the interval, a value of zero or less is only warned about and is never passed
		// to the sampler.
		if(samplesPerInterval > 0 && fFirstNPerIntervalSamplingFilter!=null){
			synchronized (getFilterLock()) {
				fFirstNPerIntervalSamplingFilter.updateSamplesPerInterval(samplesPerInterval);
				updateAllocator();
				getModuleFeedback().info(
						getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
								"Agent_Transaction_Trace_Samples_Per_Interval_Set_Message",
								String.valueOf(samplesPerInterval)));
			}
		}
		else if(fFirstNPerIntervalSamplingFilter!=null){
			getModuleFeedback().warn(
					getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
							"Agent_Transaction_Trace_Samples_Per_Interval_Negative_Value_Message",
							String.valueOf(samplesPerInterval)));
		}
		fIsTTSamplesPerIntervalSet = true;
	}
	 /**
 	  * Get the module feedback channel
 	  * @return IModuleFeedbackChannel the module feedback channel
 	  */	
	private IModuleFeedbackChannel getModuleFeedback() {
		return fFeedback;
	}

	 /**
 	  * Get the string localizer
 	  * @return IStringLocalizer the string Localizer 
 	  */	
	private IStringLocalizer getStringLocalizer() {
		return fLocalizer;
	}
	
	 /**
 	  * Get the filter lock
 	  * @return Object the filter lock object
 	  */	
	private Object getFilterLock() {
		return fFilterLock;
	}
	
	 /**
 	  * Get the reporting lock
 	  * @return Object the reporting lock object
 	  */	
	private Object getReportingLock() {
		return fReportingLock;
	}
	
	 /**
 	  * Get the listener lock
 	  * @return Object the listener lock object
 	  */
	private Object getListenerLock() {
		return fListenerLock;
	}

	
	 /**
 	  * Loads the configuration for the transaction trace controller
 	  * @param properties the IndexedProperties instance 
 	  */
	public void loadConfiguration(IndexedProperties properties) {
		fReportingLimit = loadReportingLimit(properties);
	}
	
	 /**
 	  * Loads the reporting limit in transaction trace
 	  * @param properties the IndexedProperties instance 
 	  * @return int the reporting limit for the transaction trace
 	  */	
	private int loadReportingLimit(IndexedProperties properties) {
		int reportingLimit = kDefaultReportingLimit;
		// The default of 200 is logged as configured only when the property is present. A present
		// but invalid value falls back to 200 through safeGetPositiveIntProperty.
		if (properties.getProperty("introscope.agent.transactiontracer.antifloodthreshold") != null) {
			reportingLimit = properties.safeGetPositiveIntProperty("introscope.agent.transactiontracer.antifloodthreshold",
								kDefaultReportingLimit, getModuleFeedback(), getStringLocalizer());
			getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Transaction_Trace_Reporting_Limit_Configured",
							String.valueOf(reportingLimit), String.valueOf(kReportingLimitPeriodInSeconds)));
		}
		return reportingLimit;
	}
	 
	 /**
 	  * Register the transaction trace filter type with the given type
 	  * @param type the type of transaction trace filter
 	  */	
	public void registerTransactionTraceFilterType(int type) {
		fSupportedFilterTypes.add(new Integer(type));
	}
 	  /**
 	  * This method gets the supported transaction trace filter types
 	  * @return Set a set containing the types of supported filter types for transaction trace
 	  */	
	public Set getSupportedTransactionTraceFilterTypes() {
		// Callers get a read-only view. Later registrations still show through it, because it is
		// not a copy.
		return Collections.unmodifiableSet(fSupportedFilterTypes);
	}
	
	/**
	* Returns a number of currently active filters
	* @return a number of filters in the filter repository
	*/
	public int getFilterCount() {
	   synchronized (getFilterLock()) { 
		return fFilterRepository.size();
	 }
	}

	/**
	*Gets the currently active transaction trace filters from the filter repository 
	*return ITransactionTraceFilter[] the transaction trace filter array
	*/
	public ITransactionTraceFilter[] getCurrentlyActiveTransactionTraceFilters() {
		
		ITransactionTraceFilter[] tranTraceFilterArr = null;
		int size = 0;
		
		synchronized (getFilterLock()) { 
			// The repository is always created in the constructor, so the null check only protects
			// against an empty array being built.
			if (fFilterRepository  != null) {
				size = fFilterRepository.size();
			}
			
			tranTraceFilterArr = new ITransactionTraceFilter[size];
			for(int i = 0; i < size; i++) {
				tranTraceFilterArr[i] = (ITransactionTraceFilter)fFilterRepository.get(i);	
			}
			
			return tranTraceFilterArr;
								
		}
			

	}

	// Adds a filter to the permanent part of the repository.
	public void addFilter(ITransactionTraceFilter filter) {
	   synchronized (getFilterLock()) { 
			fFilterRepository.addPermanent(filter);
			updateAllocator();
		}
	}
	
	/**
	 * Adds a transient filter and notifies the filter change listeners.
	 */
	public void addEMFilter(ITransactionTraceFilter filter) {
	   synchronized (getFilterLock()) { 
			fFilterRepository.addTransient(filter);
			updateAllocator();
		}
	   
		Set iterateOn = null;
		synchronized(getListenerLock() ) {
			if (fFilterChangeListeners.size() > 0) {
				iterateOn = new HashSet(fFilterChangeListeners.keySet());
			}
		}
		if (iterateOn != null) {
			Iterator it = iterateOn.iterator();
			while (it.hasNext()) {
				ITransactionTraceFilterChangeListener listener = (ITransactionTraceFilterChangeListener)it.next();
				listener.sessionFilterAdd(filter);
			}				
		}
	}
	
	/**
	 * Removing a filter also drops it from the permanent set. Listeners are notified even if the
	 * filter was not present.
	 */
	public void removeFilter(ITransactionTraceFilter filter) {
	   synchronized (getFilterLock()) { 
			fFilterRepository.remove(filter);
			updateAllocator();
		}
		
		Set iterateOn = null;
		synchronized(getListenerLock() ) {
			if (fFilterChangeListeners.size() > 0) {
				iterateOn = new HashSet(fFilterChangeListeners.keySet());
			}
		}
		if (iterateOn != null) {
			Iterator it = iterateOn.iterator();
			while (it.hasNext()) {
				ITransactionTraceFilterChangeListener listener = (ITransactionTraceFilterChangeListener)it.next();
				listener.sessionFilterRemove(filter);
			}				
		}
	}

	
	/**
	*Removes the transient filters, clears the allocator's filters and notifies the filter change listeners
	*/
	public void stopRecording() {
		
		// Permanent filters stay in the repository, but the allocator gets an empty array. Tracing
		// therefore stops until restartRecording pushes the filters back.
		synchronized (getFilterLock()) { 
			fFilterRepository.removeTransient();
			fAllocator.setFilters(new ITransactionTraceFilter[0]);
		}
		
		Set iterateOn = null;
		synchronized(getListenerLock() ) {
			if (fFilterChangeListeners.size() > 0) {
				iterateOn = new HashSet(fFilterChangeListeners.keySet());
			}
		}
		if (iterateOn != null) {
			Iterator it = iterateOn.iterator();
			while (it.hasNext()) {
				ITransactionTraceFilterChangeListener listener = (ITransactionTraceFilterChangeListener)it.next();
				listener.sessionFilterReset();
			}				
		}
	}
	
	/**
	* Initializes the permanent filters if needed and passes the current filters back to the allocator
	*/
	public void restartRecording() {
		// initializePermanentFilters takes the filter lock again; Java monitors are reentrant, so
		// this nesting is allowed.
		synchronized (getFilterLock()) {
			initializePermanentFilters();
			updateAllocator();
		}
	}
	
	 /**
 	  * Updates the transaction trace filters array of the allocator
 	  */	
	private void updateAllocator() {
		// The array is sized to the list so toArray fills it directly. Callers must hold the
		// filter lock so the size and contents agree. The allocator gets its own array, which
		// later list changes do not affect.
		ITransactionTraceFilter[] snapshot = new ITransactionTraceFilter[fFilterRepository.size()];
		snapshot = (ITransactionTraceFilter[]) fFilterRepository.toArray(snapshot);
		fAllocator.setFilters(snapshot);		
	}

	
	 /**
 	  * Passes the transaction trace data on to the listener, unless the reporting limit is reached
 	  * @param root the TransactionComponentData instance to be reported
 	  * @see com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData
 	  */
	public void ITransactionTraceListener_reportTransaction(TransactionComponentData root) {
		// We check for global shut off for a quick out.
		if (fAdministrator.getGlobalShutOff() == false) {
			boolean willNotExceedReportingLimit = false;
            boolean shouldLog = false;

			// The count check and the increment share the reporting lock so concurrent reports
			// can't both take the last slot. With the default limit of 200, the 201st report in a
			// 15 second window is dropped, and only the first drop in that window sets shouldLog.
			synchronized (getReportingLock()) {
				if (fReportedTransactions < fReportingLimit) {
					fReportedTransactions++;
					willNotExceedReportingLimit = true;
				} else {
					if (fLoggedOverLimit == false) {
						shouldLog = true;
						fLoggedOverLimit = true;
					}
					willNotExceedReportingLimit = false;
					
					// remove the transaction signature from the sampler so it can be sampled 
					// next time (if applicable)
					String typeValue = root.getParameterValue("Trace Type");
					// Only an over-limit "Sampled" trace gets its URL cleared from the URL sampler
					// at index 0, so that URL can be sampled again later. This relies on
					// initializePermanentFilters adding that sampler first; the instanceof check
					// skips the step when sampling is disabled and index 0 holds another filter.
					if("Sampled".equals(typeValue) && fFilterRepository.size()>0 && fFilterRepository.get(0) instanceof URLSamplingTransactionTraceFilter) {
						URLSamplingTransactionTraceFilter sampler = (URLSamplingTransactionTraceFilter)fFilterRepository.get(0);
						String url = root.getParameterValue("Normalized URL");
						sampler.clearSingleEntry(url);
					}					
				}
			}

			// The listener call and the log message run outside the reporting lock, so a slow
			// downstream listener does not hold up other threads counting reports.
			if (willNotExceedReportingLimit)
				fListener.ITransactionTraceListener_reportTransaction(root);
				
			if (shouldLog)
                getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Transaction_Trace_Reporting_Limit_Reached",
							String.valueOf(fReportingLimit), String.valueOf(kReportingLimitPeriodInSeconds)));
		}
	}

	
	private void resetReportedTransactionCount() {
		synchronized (getReportingLock()) {
			fReportedTransactions = 0;
			fLoggedOverLimit = false;
		}
	}
	
	 /**
 	  * @return TransactionRecordingBlameStackAllocator the transaction recording blame stack allocator
 	  */
	public TransactionRecordingBlameStackAllocator getBlameStackAllocator() {
		return fAllocator;
	}
	
	private final class ReportingLimitResetBehavior implements ITimestampedRunnable {
		public void ITimestampedRunnable_execute(long nowInMillis) {
			resetReportedTransactionCount();
		}
	}
	
	
	/**
	 * The value starts as false until the configuration manager calls set. That happens on add,
	 * which the constructor calls with true, presumably to apply the current value.
	 */
	private final class TransactionPropagationConfigurationProperty extends BooleanConfigurationProperty {
		boolean value;
		private TransactionPropagationConfigurationProperty(IAgent agent) {
			super(kTailFilterPropagateProperty,
				  Boolean.TRUE, 
				  agent.IAgent_getModuleFeedback(),
				  fModule,
				  agent.IAgent_getStringLocalizer());
		}
		public final boolean isEnabled() {
			return value;
		}
		/**
		 * A non-Boolean value would throw ClassCastException here.
		 */
		public void set(Object originalValue) {
			value = ((Boolean) originalValue).booleanValue();
			
		}
		
	}
	/**
	 * Hot listener to sessionid property change event
	 *
	 */
	private final class SessionIdPropagationConfigurationProperty extends BooleanConfigurationProperty {
		
		private SessionIdPropagationConfigurationProperty(IAgent agent) {
			super("introscope.agent.transactiontracer.parameter.capture.sessionid",
					Boolean.TRUE, 
					"Hot_Property_Configuration_Property",
					true,
					false,
					agent.IAgent_getModuleFeedback(),
					fModule,
					agent.IAgent_getStringLocalizer());
	}
	
	/**
	 * Upon property change, update the global indicator
	 */
	public void set(Object originalValue) {
		// The field is volatile so request threads see changes made by the property thread without
		// locking.
		fIsSessionEnabled = ((Boolean) originalValue).booleanValue();		
	}		
}
	
	/**
	 * Return the state of sessionid check
	 * @return boolean the state of sessionid check
	 */
	public boolean isSessionIdPropagationEnabled(){
		return fIsSessionEnabled;
	}//end isSessionIdPropagationEnabled
	
	public boolean isTailFilterPropagationEnabled() {
		return fIsTailFilterPropagateEnabledProperty.isEnabled();
	}
}
