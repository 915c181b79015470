/*
 * Gives each transaction a trace id and passes correlation data across process boundaries. The
 * listener's start callback creates or reuses an id and stores it as outgoing parameter
 * "TxnTraceId" on the component's shared data or on the thread's cache. The component-add callback
 * attaches the same per-thread provider again. Before the transaction ends, the callback installed
 * on the last component copies the incoming correlation values from the thread cache into the
 * trace parameters. Ids are a process-wide GUID plus a sequence number from the agent's counter;
 * if no agent is available, each transaction gets a fresh GUID instead.
 */
package com.dorratra.introscope.agent.correlation;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.ITransactionStructure;
import com.dorratra.introscope.agent.transactiontrace.CrossCorrelationStringParameterProvider;
import com.dorratra.introscope.agent.transactiontrace.ITransactionEventListener;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Map;

/**
 * This class provides the single entry-point for manipulating cross-process
 * 'correlation' data, which is kept in a thread-local cache during an
 * agent transaction.
 * <p>
 * The thread-local cache is obtained by:
 * <p><code>
 *     CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache
 * </code>
 */
public class CrossProcessCorrelationAdmin {
    
    /**
     * implementation of {@link CrossCorrelationStringParameterProvider} that
     * supplies the current transaction id.
     */
    private static class TransactionIdProvider implements CrossCorrelationStringParameterProvider {
        /**
         * Parts of the id; the visible id is the GUID text followed by the decimal sequence.
         */
        String coretxnuid;
        int next;
        
        String computedString=null;
        
        /**
         * Reused for every id this provider builds, so building one does not allocate a new
         * builder.
         */
        final WilyStringBuilder sb = new WilyStringBuilder(256);
                
        void setValues(String coretxnuid, int next){
            // Dropping the cached string makes the next getTransactionId rebuild it from the new
            // parts.
            computedString=null;
            this.coretxnuid = coretxnuid;
            this.next=next;
        }
        
        String getTransactionId(){
            if (computedString == null){
                // Empties the reused builder first; for example, parts "abc" and 42 then give
                // "abc42", which is kept until setValues is called again.
                sb.replace(0, sb.length(), "");
                computedString=sb.append(coretxnuid).append(next).toString();
            }
            return computedString; 
        }
        
        // used to re-arm the provider when reusing correlation data
        public void setTransactionId(String transactionId){
            // This id stays in effect until the next setValues, so an id received from the
            // incoming data replaces the generated one.
            computedString=transactionId;
        }
        
        /**
         * Get the value of a string keyed by the specified key
         * <p>
         * NOTE: the key is compared by identity, not by equals.
         * 
         * @param key the key for the value
         * @return the value, null if the provider doesn't have the given key.
         */
        public String getParam(String key){
            // Java interns equal string literals, so a caller that passes the literal "TxnTraceId"
            // matches here, while an equal string built at run time does not.
            if( key == "TxnTraceId" ){
                return getTransactionId();
            }
            return null;
        }
    }
    
	static final Module kModule = new Module("CrossProcessCorrelationAdmin");
	private static final String kLogConfigPropertyName = "log4j.logger.IntroscopeAgent";
	
	/**
	 * Refreshed only when the log configuration property is set; it guards every trace message in
	 * this class.
	 */
	private static volatile boolean isAgentTraceEnabled = false;
	
	private static GUIDGenerator sGuidGenerator = GUIDGenerator.getInstance();
	/**
	 * Shared by all threads and replaced when the sequence rolls over, so ids stay unique while
	 * the prefix is reused.
	 */
	private static volatile String coretxnuid = sGuidGenerator.generateKey();
	private static volatile IGuaranteedCounter counter;
	
    static {
        // If the agent is not available, the counter stays null and prepForNewTransaction falls
        // back to a new GUID per transaction.
        try {
            IAgent theAgent = AgentShim.getAgent();
            counter = theAgent.IAgent_getGuaranteedCounter();
        } catch (AgentNotAvailableException e) {
            counter=null;
        }
    }

    private static IInvocationDataParameterCallback sInvocationDataCallback = new VirtualElementCallback();
	
	/**
	 * Only three callbacks act: start prepares the id, add attaches the provider, and pre-end
	 * installs the parameter callback on the last component.
	 */
	private static ITransactionEventListener sTransactionEventListener = new ITransactionEventListener(){
		public void postTransactionEndCallback(IAgent agent,
				IStackElement lastRemoveComponent) {
			return;
		}
		public void preTransactionEndCallback(IAgent agent,
				IStackElement lastRemoveComponent) {
			lastRemoveComponent.setParameterCallback(sInvocationDataCallback);
		}
		public void transactionComponentAddCallback(IAgent agent,
				IStackElement data) {
			componentGotPushedNotification(agent, data);
		}
		public void transactionComponentRemoveCallback(IAgent agent,
				IStackElement data) {
			return;
		}
		public void transactionStartedCallback(IAgent agent,
				IStackElement firstAddedComponent) {
			prepForNewTransaction(agent, firstAddedComponent);
		}
    };
    
    /**
     * Each thread keeps one cache for its whole life; the cache is cleared, not replaced, between
     * uses.
     */
    private static final ThreadLocal fThreadLocalCorrelationCache = new ThreadLocal(){
        protected Object initialValue(){
            return new SharedCrossProcessData();
        }
    };
    /**
     * Each thread keeps one id provider, and every component's outgoing parameter refers to this
     * same object, so re-arming it changes them all.
     */
    private static final ThreadLocal fThreadLocalCorrelationTxnId = new ThreadLocal(){
        protected Object initialValue(){
            return new TransactionIdProvider();
        }
    };
    
    public final static class TraceLogConfigurationProperty extends StringSetConfigurationProperty {		
    	private final IAgent agent;
    	
		private TraceLogConfigurationProperty(String name,
				String descriptionKey,
				IModuleFeedbackChannel channel, Module module,
				IStringLocalizer localizer, IAgent agent) {
			super(name, descriptionKey, channel, module, localizer);

			this.agent = agent;
		}

		public final void set(Object value) {
			// The new value is ignored; the flag follows whether the agent's own feedback channel
			// has tracing on.
			isAgentTraceEnabled = agent.IAgent_getModuleFeedback().isTraceEnabled();
		}
	}
    
    private static class VirtualElementCallback implements IInvocationDataParameterCallback, ICrossProcessCallback {
        /**
         * Both overloads ignore the component and read the thread-local cache.
         */
        public void IInvocationDataParameterCallback_addParameters(final InvocationData data, Map parameters) {
            prepCorrelationParamsBeforeTxnEnd(parameters);
        }

        public void IInvocationDataParameterCallback_addParameters(final IStackElement data, Map parameters) {
                prepCorrelationParamsBeforeTxnEnd(parameters);
        }
	}

	/**
	 * add the TransactionEventListener to txnStructure.
	 */
	public static void registerEventListenerToTxnStructure(ITransactionStructure txnStructure){
	    txnStructure.registerTxnEventListener(sTransactionEventListener);
	}
	
	/**
     * Invalidate the cached 'correlation-structures' associated
     * with the current thread.
     */
    public static void invalidateCrossProcessDataCache() {
        ((SharedCrossProcessData) fThreadLocalCorrelationCache.get()).clear();
    }

    /**
     * Get the shared cross process data. This data should be used only when 
     * appropriate and unavoidable. 
     * 
     * @return the shared cross process data.
     */
    public static SharedCrossProcessData getCrossProcessCorrelationCache()
    {
    	return (SharedCrossProcessData) fThreadLocalCorrelationCache.get();
    }
    /**
     * Initialize all configuration properties for cross process correlation
     */
	public static void initializeProperties(IAgent agent) {
		ConfigurationManager cm = agent.IAgent_getConfigurationManager();

		// Registered with no description key and no feedback channel.
		cm.add(new TraceLogConfigurationProperty(kLogConfigPropertyName, null, null, agent.IAgent_getModule(), agent.IAgent_getStringLocalizer(), agent));
	}
	
	/**
	 * With a null component, the id is stored in the thread-local cache.
	 */
	private static void prepForNewTransaction() {
		try {
			IAgent agent = AgentShim.getAgent();
			prepForNewTransaction(agent, null);
		} catch (AgentNotAvailableException e) {
			// no action since Agent will not be instantiated
		}
	}
	
	private static void prepForNewTransaction(IAgent agent, IStackElement firstAddedComponent) {
 	    String newTransactionId = coretxnuid;
	    int sequence = 0;
	    // For example, if next() returns 10001, this transaction still uses the old prefix with
	    // 10001, and only later transactions get the new prefix with a restarted counter.
	    if( counter != null ){
            sequence = counter.next();
            if( sequence > 10000 ){
                //loop it
                coretxnuid = sGuidGenerator.generateKey();
                counter.reset();
            }
        } else {
            // Without a counter, the sequence stays 0, so the id is a new GUID followed by "0".
            newTransactionId = sGuidGenerator.generateKey();
        }
        
        TransactionIdProvider tidProvider = (TransactionIdProvider) fThreadLocalCorrelationTxnId.get();
        tidProvider.setValues(newTransactionId, sequence);
	
        // The shared data of the first component is preferred, either direct or reached through a
        // wrapper; the thread cache is used only when neither gives one.
        SharedCrossProcessData ccdStructure = null;
        if (firstAddedComponent != null && firstAddedComponent instanceof InvocationData)
            ccdStructure = ((InvocationData)firstAddedComponent).getSharedCrossProcessData();
        if (ccdStructure == null && firstAddedComponent != null && firstAddedComponent instanceof WrappedInvocationData)
            ccdStructure = ((WrappedInvocationData)firstAddedComponent).getInvocationData().getSharedCrossProcessData();
        
        if (ccdStructure == null)
            ccdStructure = getCrossProcessCorrelationCache();
        
		// An id already present on the shared data is kept, so this transaction carries the same
		// id as the one before instead of a new one.
		String transactionId = ccdStructure.getStringParamOut("TxnTraceId");
		if(transactionId != null) {
	    	((TransactionIdProvider) fThreadLocalCorrelationTxnId.get()).setTransactionId(transactionId);
	    	if(agent != null && isAgentTraceEnabled) {
	    		agent.IAgent_getModuleFeedback().trace("CrossProcessCorrelationAdmin re-using existing correlation TxnId " + transactionId);
	    	}
		}    
		else {
			// The provider itself is stored, not its string, so the id is built only when
			// something reads it.
			ccdStructure.addParamOut("TxnTraceId", tidProvider);
	    	if(agent != null && isAgentTraceEnabled) {
    	        agent.IAgent_getModuleFeedback().trace("CrossProcessCorrelationAdmin added new correlation TxnId " + newTransactionId);
	    	}
	    }
	}
	
    public static void componentGotPushedNotification() {
        componentGotPushedNotification(null, null);
    }

    /**
     * Uses the same structure selection as prepForNewTransaction, then stores the thread's
     * provider on the chosen structure under "TxnTraceId".
     */
    public static void componentGotPushedNotification(IAgent agent, IStackElement component) {
        SharedCrossProcessData ccdStructure = null;
        if (component != null && component instanceof InvocationData)
            ccdStructure = ((InvocationData)component).getSharedCrossProcessData();
        if (ccdStructure == null && component != null && component instanceof WrappedInvocationData)
            ccdStructure = ((WrappedInvocationData)component).getInvocationData().getSharedCrossProcessData();
        if (ccdStructure == null)
            ccdStructure = getCrossProcessCorrelationCache();
        
        ccdStructure.addParamOut("TxnTraceId", (TransactionIdProvider) fThreadLocalCorrelationTxnId.get());
    }

    /**
     * Prep the correlation params associated with the current thread.
     */
    private static void prepCorrelationParamsBeforeTxnEnd(Map parameters) {
        // Nothing is added unless the thread cache holds a correlation id; fields from the caller
        // that are missing are skipped rather than stored as null.
        try {
            SharedCrossProcessData theCache = getCrossProcessCorrelationCache();
            if (theCache != null) {
                String coreid = theCache.getCorrelationID();
                if (coreid != null) {
                    parameters.put("CorCrossProcessData", coreid);
                    SequenceId seq = theCache.getSeqID();
                    if(seq != null) {
                    	String seqStr = seq.getSequenceId();
                    	if(seqStr != null){
                    		parameters.put("SeqNoCrossProcessData", seqStr);
                    	}
                    }					
			        String callerTxnTraceId = theCache.getStringParamIn("TxnTraceId"); 					
			        if(isAgentTraceEnabled) {
			            // getAgent can throw here while tracing is on; the catch below then skips
			            // all the parameters that were not yet added.
			            AgentShim.getAgent().IAgent_getModuleFeedback().trace("CrossProcessCorrelationAdmin my Caller TxnId " + callerTxnTraceId);
			        }
  		            if (callerTxnTraceId != null ) {
			            parameters.put("CallerTxnTraceId", callerTxnTraceId);
			        }
			        if(isAgentTraceEnabled) {
			            AgentShim.getAgent().IAgent_getModuleFeedback().trace("CrossProcessCorrelationAdmin my GUID " + ((TransactionIdProvider) fThreadLocalCorrelationTxnId.get()).getTransactionId());
			        }
			        // Always the thread provider's id, which is either the generated one or the
			        // one re-armed from the incoming data.
			        parameters.put("TxnTraceId", ((TransactionIdProvider) fThreadLocalCorrelationTxnId.get()).getTransactionId() );
					
			        String callerTxnTimeStamp = theCache.getStringParamIn("CallerTimestamp");
			        if(isAgentTraceEnabled) {
			            AgentShim.getAgent().IAgent_getModuleFeedback().trace("CrossProcessCorrelationAdmin my Caller's timestamp " + callerTxnTimeStamp);
			        }
			        if (callerTxnTimeStamp != null) {
			            parameters.put("CallerTimestamp", callerTxnTimeStamp);
			        }
					
			        String nonBlockTransaction = theCache.getStringParamIn("NBThreadTxn");
			        if(isAgentTraceEnabled) {
			            AgentShim.getAgent().IAgent_getModuleFeedback().trace("CrossProcessCorrelationAdmin current Txn Non Blocking = " + nonBlockTransaction);
			        }					
			        if (nonBlockTransaction != null) {
			            parameters.put("NBThreadTxn", nonBlockTransaction);
			        }
                }
            }
        } catch (AgentNotAvailableException e) {
            // no action since Agent will not be instantiated
        }
    }
}
