package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The URLSamplingTransactionTraceFilter is a head filter that performs URL sampling in order
 * to select transactions for tracing. No more than one trace per URL per sampling period
 * is traced.
 */
public class URLSamplingTransactionTraceFilter extends ASamplingFilter {

	private long fSamplingPeriodInMillis;

	private final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;
	private boolean fUseRandomization;
	private boolean fSamplingEnabled;
	private final Random random = new Random();

	/**
	 * Per-thread result of the last shouldCollect call, read later by passesFilter on the same
	 * thread. It starts as FALSE, so a thread that never called shouldCollect is never traced.
	 */
	private ThreadLocal fCollect = new ThreadLocal() {
		public Object initialValue() {
			return Boolean.FALSE;
		}
	};

	//Holds all the URLs that have been traced, for a period of time.
	//User responsible for synchronization.
	private static Set[] urlSet = new Set[16];
	private static final int kUrlSetListSize = 16;
	/**
	 * Must equal kUrlSetListSize - 1, with the size a power of two, so a hash masked with it
	 * always lands in 0..15.
	 */
	private static final int kUrlSetListBitField = 15;

	static {
		for(int i=0;i< kUrlSetListSize;i++)
		{
			urlSet[i] = new HashSet();
		}
	}

	//Heartbeat behavior that clears the URL sets once every sampling period.
	private static URLMapCleaner fURLMapCleaner;
	public static final int kDefaultSamplingPeriodInSeconds = 3600;
	private IAgent fAgent;
	private IConfigurationListener fChangeListener;
	
	public URLSamplingTransactionTraceFilter(final IModuleFeedbackChannel feedback,
												final IStringLocalizer localizer, final IAgent agent) {
		fFeedback = feedback;
		fLocalizer = localizer;
		fAgent = agent;

		IndexedProperties indexedProperties = agent.IAgent_getIndexedProperties();
		fSamplingEnabled = indexedProperties.safeGetBooleanProperty("introscope.agent.transactiontracer.sampling.enabled",
																			true,fFeedback,fLocalizer);
		//Initialize the sampler only if sampling is enabled in the beginning of this sampler's lifetime
		if (fSamplingEnabled) {
			initialize(indexedProperties);
		}
		fChangeListener = new IConfigurationListener() {
		 public void onChange(IndexedProperties props) { 
			 			// The enabling check runs first. On re-enable, initialize has then already
			 			// loaded the period, so the period check finds no change.
			 			checkForSamplingEnablingChanges(props);
						checkForSamplingPeriodChanges(props);
		 }
		};
		fAgent.addConfigurationListener(fChangeListener);
	}

	/* On a dynamic property change event, check whether the sampling needs to be enabled/disabled
	 * 
	 */
	private void checkForSamplingEnablingChanges(IndexedProperties props)
	{
		boolean samplingEnabled = props.safeGetBooleanProperty("introscope.agent.transactiontracer.sampling.enabled",
				true,fFeedback,fLocalizer);
		if (samplingEnabled != fSamplingEnabled) //value has changed
		{
			fSamplingEnabled = samplingEnabled; 
			if(samplingEnabled) // changed to true
			{
				initialize(props);
				fAgent.IAgent_getModuleFeedback().info("Url Sampling has been enabled");
			}
			else 	// changed to false
			{
				//drop the reference to the cleaner
				synchronized (getClass()) {
					// With the reference gone, period changes skip the behavior update. A later
					// re-enable builds a new cleaner because initialize checks for null.
					fURLMapCleaner = null;
				}
				fAgent.IAgent_getModuleFeedback().info("Url Sampling has been disabled");
			} 
		}
	}
	
	/* On a dynamic property change event, if the sampling period changes, update the period of the cleaner's behavior
	 * 
	 */ 
	private void checkForSamplingPeriodChanges(IndexedProperties props)
	{
		// Seconds become millis, e.g. the default 3600 gives 3,600,000.
		long newSamplingPeriod = props.safeGetPositiveIntProperty("introscope.agent.transactiontracer.sampling.periodinseconds",
				kDefaultSamplingPeriodInSeconds,
				fAgent.IAgent_getModuleFeedback(),
				fAgent.IAgent_getStringLocalizer()) * 1000; //convert to millis

		if(fSamplingPeriodInMillis != newSamplingPeriod)
		{
			fSamplingPeriodInMillis = newSamplingPeriod; 		
			// Same class lock as initialize and the disable path, so the cleaner cannot be nulled
			// between the null check and the update.
			synchronized(getClass()) {
				if(fURLMapCleaner != null)
				{ 
					fURLMapCleaner.fBehavior.IRegisteredBehavior_setPeriod(fSamplingPeriodInMillis);
				}
			}
			fAgent.IAgent_getModuleFeedback().info("Url Sampling period has been updated to "+fSamplingPeriodInMillis);
		}
	}
	
	private void initialize(IndexedProperties indexedProperties)
	{
		fUseRandomization = indexedProperties.safeGetBooleanProperty("introscope.agent.transactiontracer.sampling.randomize",
				 																true,
				 																fFeedback,
				 																fLocalizer);
		
		// extract the sampling period in millis from the properties
		fSamplingPeriodInMillis = indexedProperties.safeGetPositiveIntProperty("introscope.agent.transactiontracer.sampling.periodinseconds",
																		kDefaultSamplingPeriodInSeconds,
																		fFeedback,
																		fLocalizer) * 1000; //convert to millis
		//The cleaner is shared by all instances and created only once
		synchronized(getClass()) {
			// Static and created once under the class lock, so the first instance to initialize
			// fixes the starting period for all instances.
			if (fURLMapCleaner == null) {
				fURLMapCleaner = new URLMapCleaner(fAgent,fSamplingPeriodInMillis);
			}
		}
	}
	private int getIndex(Object key)
	{
		int index = 0;
		if(key != null)
		{
			// The mask also clears the sign bit, so negative hashes still give a valid index: -7 &
			// 15 gives 9. A null key uses set 0.
			return key.hashCode() & kUrlSetListBitField;
		}
		return index;
	}
	private Set getURLSet(Object key)
	{
		return urlSet[getIndex(key)];
	}
	/**
	 * Returns -1.
	 * This merely satisfies the requirement for the interface method.
	 * @return -1
	 * @see ITransactionTraceFilter#getFilterType()
	 */
	public int ITransactionTraceFilter_getFilterType() {
		return -1;
	}

	/**
	 * Returns true if the URL corresponding to this transaction has not been traced 
	 * in the current period.
	 * @see ITransactionTraceFilter#passesFilter(TransactionComponentData)
	 */
	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root) {
		// Relies on shouldCollect having run earlier on this thread for the same transaction.
		return fSamplingEnabled && ((Boolean) fCollect.get()).booleanValue();
	}

	/**
	 * Returns true if the given URL name is to be collected.
	 * @see ASamplingFilter#shouldCollect(Map)
	 */
	public boolean shouldCollect (Map parameters) {
		// fCollect is left as is here. passesFilter also tests fSamplingEnabled, so a stale TRUE
		// is not acted on.
		if (!fSamplingEnabled) {
			return false;
		}

		String URLName = (String) parameters.get("Normalized URL");	
		if(URLName == null) {
			fCollect.set(Boolean.FALSE);
			return false;
		}
			
		// Generate a random number using the nextInt(int n) method, 
		// where n = 10, takes values 0 to 9.
		// With randomization on, a URL is only sampled when the
		// generated number equals 3.
		int rand = random.nextInt(10);
		// With randomization on, nextInt(10) yields 0 to 9, so about one call in ten reaches the
		// set check. With it off, every call does.
		if (!fUseRandomization || rand == 3) {
			Set localUrlSet = getURLSet(URLName);
			
			//Sampling is done for every URL once per period.
			synchronized(localUrlSet) {
				if (localUrlSet.contains(URLName)) {
					fCollect.set(Boolean.FALSE);
					return false;
				}
				
				//If new stuff goes in, it may clog the list. Should have a size limit
				//on the hashSet
				localUrlSet.add(URLName);
				fCollect.set(Boolean.TRUE);
				return true;
			}
		}

		// Every exit sets fCollect, so passesFilter never sees a decision left over from an
		// earlier request on this thread.
		fCollect.set(Boolean.FALSE);
		return false;
	}
	
	// The URL-set cleaner, run as a heartbeat behavior every 
	// sampling period.
	private static class URLMapCleaner implements ITimestampedRunnable {

		public IRegisteredBehavior fBehavior;
		private IAgent fAgent;
		public URLMapCleaner(IAgent agent, long samplingPeriod) {
			fAgent = agent;
			fBehavior = agent.IAgent_getCommonHeartbeat().addBehavior(this, "URLMapCleaner", true, samplingPeriod, true);
		}

		// remove the existing behavior and add a new one with the new period
		public void setNewSamplingPeriod(long samplingPeriod)
		{
			fAgent.IAgent_getCommonHeartbeat().removeBehavior(fBehavior);
			fBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(this,
																						"URLMapCleaner",
																						true,
																						samplingPeriod,
																						true);
		}
		/**
		 * This cleans up the url-set.
		 * @see ITimestampedRunnable#execute(long)
		 */
		public void ITimestampedRunnable_execute(long nowInMillis) {
			int i=0;
			while(i<urlSet.length)
			{
			// Each of the 16 sets is cleared under its own lock, so requests hashing to other sets
			// are not blocked meanwhile.
			synchronized(urlSet[i])
			{
				urlSet[i].clear();
				i++;
			}
			}
		}
	}

	/**
	 * Re-registers the cleaner under the new period instead of changing it in place.
	 * fSamplingPeriodInMillis is left unchanged.
	 */
	public void setDefaultSamplingPeriod(long samplingPeriodInMillis) {
		//If fURLMapCleaner, which is declared static, is not null, tweak the behavior period
		if (fURLMapCleaner != null) {
			fURLMapCleaner.setNewSamplingPeriod(samplingPeriodInMillis);
		}
	}

	public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer) {
		//Not used
		return null;
	}

	public void ITransactionTraceFilter_write(DataOutput out) throws IOException {
		//Not used
	}

	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer) {
		return null;
	}

	public boolean isHeadFilter() {
		return true;
	}

	public void clearSingleEntry(String URLName) {
		if (fSamplingEnabled) {
			// Removing the URL lets its next request be sampled again within the current period.
			// Does nothing while sampling is disabled.
			Set localUrlSet = getURLSet(URLName);
			synchronized (localUrlSet) {
				localUrlSet.remove(URLName);
			}
		}
	}

	/**
	 * The URL sets can be cleared through this method. This does not affect the sampling period.
	 */
	public void debug_clearAll() {
		int i=0;
		while(i<urlSet.length)
		{
		synchronized(urlSet[i])
		{
			urlSet[i].clear();
			i++;
		}
		}
	}

	/**
	 * For debugging purposes, randomization can be turned on/off through this method.
	 * @param useRandomization setting this to true imposes randomization, false sets it off.
	 */
	public void debug_setRandomization(boolean useRandomization) {
		fUseRandomization = useRandomization;
	}

}
