/*
 * Records a transaction as a tree of timed components. Each add pushes an element onto a linked
 * stack, and each remove pops the top, turns it into a TransactionComponentData and attaches it to
 * the new top. When the root pops, the whole tree goes to the listener if a filter accepts it.
 * Filters are asked on each add, using parameters inherited down the stack, until one passes, and
 * are asked again on the finished root to decide whether and how to report. A component-count
 * clamp and a head-push clamp bound recording. The transaction id is shared through the
 * cross-process data cache, and tearDown resets per-transaction state so the instance can be
 * reused.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.CompoundComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.blame.ParameterGatheringCallback;
import com.dorratra.introscope.agent.blame.PreformedCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class TransactionRecordingBlameStack implements IBlameStack{
  private ITransactionTraceListener fListener;
  private ITransactionTraceFilter[] fFilters;
  private StackLinkedList fComponentStack;
  private boolean fKeepCollecting; //used to stop processing: once false, the tx is either accepted or discarded
  private boolean fKeepChecking; //used to not run filters - just a minor perf improvement
  private boolean fTailFilter; //whether there is at least one tail filter in the transaction trace filters
  /**
   * Set when some filter's shouldCollect accepted the parameters of a pushed element; once true,
   * filters stop running on later pushes.
   */
  private boolean fFilterPassed = false;
  /**
   * True only when the accepting filter was a head filter; it makes shouldCurrentTraceBePropagated
   * return true while the trace is still live.
   */
  private boolean fHeadFilterPassed = false;
  private IModuleFeedbackChannel fFeedback;
  private IStringLocalizer fLocalizer;
  /**
   * Holds the last "URL" value any callback produced, read when the root adds its one-time
   * parameters; reset to null per transaction.
   */
  public String fURL;
  private int fComponentCountClamp;
  private int fHeadFilterClamp;
  private int fMagnitude; //clamps transaction magnitude
  /**
   * Counts components dropped after the clamp, reported on the root as "Components Not Shown".
   */
  private int fComponentClampAfterCount;
  /**
   * Depth of dropped adds not yet matched by removes, so a remove can tell whether it belongs to a
   * dropped or a recorded component.
   */
  private int fComponentClampMarker;
  private boolean fComponentClampOcurred;
  /**
   * Shared by all instances and never reset, so the clamp warning budget applies to the whole
   * process, not to each transaction.
   */
  private static int sErrorMsgCount = 0;
  private static final int kErrorMsgSoftLimit = 50; //max number of clamp messages
  private int fInitialPushCount; //the transaction head can be clamped given the number of materiality 'pushes'
  private boolean fHasPopped; // head push counting stops the first time there is a pop.
  private boolean fSpewedClampError; // marks that we spewed an error msg for the current transaction
  private ITransactionEnvironment fTransactionEnv;
  private IAgent agent;
  
  private static GUIDGenerator sGuidGenerator = GUIDGenerator.getInstance();
  /**
   * Regenerated on every reset, unless the constructor finds an id already published in the cache.
   */
  private String fTransactionIdentity;
  
  /**
   * One stack node: the start time, the parameter callback and finished children of a component,
   * linked to its neighbours so the stack can pop from the tail.
   */
  private final class TransactionStackElement{
    private final TransactionRecordingBlameStack fParent;
    final String fComponent;
    private final long fStartTime;
    private List fSubElements;
    public IComponentParameterCallback fCallback;
    public ParameterGatheringCallback fParamCallback;
    
    /**
     * Filter parameters gathered at push time, copied from the previous element and extended by
     * this element's callback, so children inherit their parents' values.
     */
    HashMap fParams;
    
    TransactionStackElement fPrevious;
    TransactionStackElement fNext;
    
    public TransactionStackElement(TransactionRecordingBlameStack parent,
                                   String component, 
                                   IComponentParameterCallback callback) {
      fParent = parent;
      fComponent = component;
      fStartTime = MasterClock.currentTimeMillis();
      fCallback = callback; 	
      fParamCallback = null;
      fSubElements = null;  //lazy
      fNext = null;
      fPrevious = null;
    }
   
    public long getStartTime() {return fStartTime;}
    
    public void setParameters(HashMap parameters) { fParams = parameters; }
    
    public HashMap getParameters() {return fParams;}
    
    public String getComponent() {return fComponent;}
    
    public void addSubElement(TransactionComponentData elementData) {
      if( fSubElements == null ) {
        fSubElements = new ArrayList();     
      }
      fSubElements.add(elementData);
    }
    
    void addAfter(TransactionStackElement oldTail) {
      oldTail.fNext = this;
      this.fPrevious = oldTail;
      this.fNext = null;
    }
    
    TransactionStackElement getPrevious() {return fPrevious;}
    
    //call this method to convert this into a TransactionComponentData
    public TransactionComponentData finish(boolean shouldIncludeOneTimeParams) {
      long finishTime = MasterClock.currentTimeMillis();
      long duration = finishTime - fStartTime;
      TransactionComponentData[] subElements = null;
      if( fSubElements != null ) {
        subElements = new TransactionComponentData[fSubElements.size()];
        subElements = (TransactionComponentData[]) fSubElements.toArray(subElements);
      }

      HashMap parameters = new HashMap(3); 
      // This runs before the one-time parameters so that a "URL" the callback adds is already
      // stored in fParent.fURL when includeOneTimeParams reads it.
      fParent.addCallbackParameters(fCallback, parameters);
      
      if (shouldIncludeOneTimeParams) {
        includeOneTimeParams(parameters);
      }
      
      return new TransactionComponentData(fComponent, fStartTime, duration, parameters, subElements);
    }

    /**
    * This method adds the parameters to the current top component transaction. There is only one root, 
    * tail is top stack element
    */
    public void addCallbackParams( String paramName, String paramValue ) {
      // On the first extra parameter the original callback is wrapped together with a gatherer, so
      // both contribute when finish asks for parameters; later parameters reuse the same gatherer.
      if ( fParamCallback == null ) { 
    	  //wrap the existing callback so the extra params are gathered alongside it
    	  fParamCallback = new ParameterGatheringCallback(); 
    	  fCallback = new CompoundComponentParameterCallback(fCallback, fParamCallback);
    	}
	    fParamCallback.addParameter(paramName, paramValue);
    }
    
    /**
     * Get the correlation information, if available, and add it to the parameters
     * @param parameters
     */
    private void includeCorParams(HashMap parameters) {
        SharedCrossProcessData cache = 
        	agent.IAgent_getComponentTracer().getCrossProcessDataCache();
        if( cache != null ) {
          String corid = cache.getCorrelationID();
          if (corid != null) {
            parameters.put("CorCrossProcessData", corid);
            SequenceId id = cache.getSeqID();
            if (id != null) {
              String seqid = id.getSequenceId();
              if (seqid != null) {
                parameters.put("SeqNoCrossProcessData", seqid);
              }
            }
            
            //get the caller's Txn Trace UUID and timestamp
            String txnTraceId = cache.getStringParamIn("TxnTraceId");
            if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
                agent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack my Caller GUID " + txnTraceId);
            }
            if (txnTraceId != null) {
              parameters.put("CallerTxnTraceId", txnTraceId);
            }
            if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
                agent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack my GUID " + fTransactionIdentity);
            }
             
            parameters.put("TxnTraceId", fTransactionIdentity);
              
            String callerTxnTime = cache.getStringParamIn("CallerTimestamp");
            if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
                agent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack my Caller's timestamp " + callerTxnTime);
            }
            if (callerTxnTime != null) {
              parameters.put("CallerTimestamp", callerTxnTime);
            }
            
            String nonBlockTxn = cache.getStringParamIn("NBThreadTxn");
            if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
                agent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack current Txn Non Blocking = " + nonBlockTxn);
            }
            if (nonBlockTxn != null) {
              parameters.put("NBThreadTxn", nonBlockTxn);
            }
            
          }
        }
      }

    /**
     * "Normal" may later be replaced by "Sampled" in a reported copy. Thread and group names pass
     * through InvocationData.limitSize before being stored.
     */
    private void includeOneTimeParams(HashMap parameters) {
        parameters.put("Trace Type", "Normal");
        
        String threadName = InvocationData.limitSize(Thread.currentThread().getName());
        if (threadName != null) {
          parameters.put("Thread Name", threadName);
        }
        String threadGroupName = InvocationData.limitSize(Thread.currentThread().getThreadGroup().getName());
        if (threadGroupName != null) {
          parameters.put("Thread Group Name", threadGroupName);
        }
        includeCorParams(parameters);
        
        if (fParent.fURL != null) {
          parameters.put("URL", fParent.fURL);
        }
      }
  }
  
  /**
   * Minimal doubly linked list used as a stack. The tail is the top, the head is the transaction
   * root, and head and tail are both null exactly when size is 0.
   */
  private static class StackLinkedList{
    private TransactionStackElement head;
    private TransactionStackElement tail;
    private int size;
    
    StackLinkedList() { init(); }
    
    private void init() {
      tail = null;
      head = null;
      size = 0;
    }
    
    void clear() { init(); }
    
    /**
     * For an empty list the element becomes both head and tail; otherwise it is linked after the
     * current tail. In both cases it ends as the new tail.
     */
    void add(TransactionStackElement e) {
      Assertion.wilyAssert((head == null && tail == null && size == 0) ||
                           (head != null && tail != null && size >  0));
      if (tail == null) {
        tail = e;
        head = e;
      } else {
        e.addAfter(tail); //add after tail, adjust tail
      }
      tail = e;
      ++size;
    }
    
    TransactionStackElement getHead() {return head;}
    
    TransactionStackElement getTail() {
      Assertion.wilyAssert((head == null && tail == null && size == 0) ||
                           (head != null && tail != null && size >  0));
      return tail;
    }
   
    public int getSize() {
      return size;
    }
    
    /**
     * Returns null on an empty list; removing the only element also clears head so the invariant
     * holds.
     */
    TransactionStackElement removeLast() {
      Assertion.wilyAssert((head == null && tail == null && size == 0) ||
                           (head != null && tail != null && size >0));
      TransactionStackElement result = tail;
      if (result != null) {
        tail = result.fPrevious;
        if (tail != null) {
          tail.fNext = null;
        } else { //empty list
          head = null;
        }
        --size;
      }
      return result;
    }
    
    boolean isEmpty() {
      Assertion.wilyAssert((head == null && tail == null && size == 0) ||
                           (head != null && tail != null && size >0));
      return size == 0;
    }
    
    int size() {
      Assertion.wilyAssert((head == null && tail == null && size == 0) ||
                           (head != null && tail != null && size >0));
      return size;
    }
  }
  
  
  public TransactionRecordingBlameStack(IModuleFeedbackChannel feedback,
	      IStringLocalizer localizer,
	      ITransactionTraceListener listener, 
	      ITransactionTraceFilter[] filters, 
	      ITransactionEnvironment transactionenv) {
	  // Defaults: at most 5000 components per transaction, and 30 head pushes before the first
	  // pop.
	  this(feedback, localizer, listener, filters, 5000, 30, transactionenv);
  }
  
  public TransactionRecordingBlameStack(IModuleFeedbackChannel feedback,
                                        IStringLocalizer localizer,
                                        ITransactionTraceListener listener, 
                                        ITransactionTraceFilter[] filters,
                                        int componentCountClamp, 
                                        int headFilterClamp,
                                        ITransactionEnvironment transactionenv) {
    // The stack must exist before initialize, because initializeSimpleState and later calls rely
    // on it.
    fComponentStack = new StackLinkedList();
    initialize(feedback, localizer, listener, filters, componentCountClamp, headFilterClamp, transactionenv);    
  }    
  
  private void initialize(IModuleFeedbackChannel feedback,
      IStringLocalizer localizer,
      ITransactionTraceListener listener, 
      ITransactionTraceFilter[] filters,
      int componentCountClamp, 
      int headFilterClamp,
      ITransactionEnvironment transactionenv) {
    fListener = listener;
    fFilters =  filters;
    fFeedback = feedback;
    fLocalizer = localizer;
    fComponentCountClamp = componentCountClamp;
    fHeadFilterClamp = headFilterClamp;
    fComponentClampMarker = 0;
    fComponentClampAfterCount = 0;
    // This must run before the cache block below, which publishes the fTransactionIdentity
    // generated here.
    initializeSimpleState();
    fTransactionEnv = transactionenv;

    // An id already in the cache's outbound parameters is reused so nested recorders share one id;
    // otherwise this stack's new id is published there.
    try {
      /* reuse the GUID already in the cache, otherwise publish this one */

      agent = AgentShim.getAgent();
      SharedCrossProcessData cache = agent.IAgent_getComponentTracer().getCrossProcessDataCache();
      String transactionId = cache.getStringParamOut("TxnTraceId");
      if ( transactionId != null ) {
        fTransactionIdentity = transactionId;
        if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
          agent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack re-using existing GUID " + transactionId);
        }
      } else {
        cache.addParamOut("TxnTraceId",fTransactionIdentity);
        if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
          agent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack added new  GUID " + fTransactionIdentity);
        }
      }
    } catch (AgentNotAvailableException e) {
      //can't propagate
    }
    
  }
  
  /**
   * Only ever sets the flag to true, so callers reset it first (as initializeSimpleState does).
   */
  private void checkForTailFilters() {
    for (int i = 0; i < fFilters.length; ++i) {
      if ( !fFilters[i].isHeadFilter() ) {
        fTailFilter = true;
      }
    }
  }
  
  private void initializeSimpleState() {
    fKeepCollecting = true;
    fKeepChecking = true;
    fURL = null;
    fSpewedClampError = false;

    // Magnitude starts at 1 and rises by one per recorded add, never falling on removes, so it
    // counts total components rather than depth.
    fMagnitude = 1; //clamps transaction magnitude to avoid run away traces
    fInitialPushCount = 0;
    fHasPopped = false;
    fTailFilter = false; //true if there is at least one tail filter
    checkForTailFilters();
    fFilterPassed = false;
    fHeadFilterPassed = false;
    fTransactionIdentity = sGuidGenerator.generateKey();    
    fComponentClampOcurred = false;
    fComponentClampMarker = 0;
    fComponentClampAfterCount = 0;
  }
  
  long getComponentCountClamp() {return fComponentCountClamp;}
  long getHeadCountClamp() {return fHeadFilterClamp;}

  /**
   * All three overloads share this logic. Once clamped, each add is dropped and counted, and
   * collecting is switched off again even if a remove had just re-enabled it. When collecting
   * stopped for any other reason, the add is ignored outright.
   */
  public void IBlameStack_addComponent(String component) {
    if (fKeepCollecting && !fComponentClampOcurred) { 
        handleAdd(component, null);
    }
    else if(fComponentClampOcurred) {
    	fComponentClampMarker++;
    	fComponentClampAfterCount++; //used to countComponentsAfterWarning.    will report final value when stack empties.
    	fKeepCollecting = false;
    }
  }

  public void IBlameStack_addComponent(String component, String paramName, String paramValue) {
    if (fKeepCollecting && !fComponentClampOcurred) {
    	handleAdd(component, new PreformedCallback(paramName, paramValue));
    }
    else if(fComponentClampOcurred) {
    	fComponentClampMarker++;
        fComponentClampAfterCount++; //used to countComponentsAfterWarning. will report final value when stack empties.
        fKeepCollecting = false;
    }
      
  }

  public void IBlameStack_addComponent(String component, IComponentParameterCallback callback) {
    if (fKeepCollecting && !fComponentClampOcurred) {
    	handleAdd(component, callback);
    }
    else if(fComponentClampOcurred) {
    	fComponentClampMarker++;
        fComponentClampAfterCount++; //used to countComponentsAfterWarning.     will report final value when stack empties.
        fKeepCollecting = false;
    }
  }

  /**
   * The parameter goes to the top (innermost) element and appears when that element finishes.
   */
  public void IBlameStack_addExtraParameter(String paramName, String paramValue ) {
    if( !fKeepCollecting ) {
      return;
    }
    TransactionStackElement top =  peek();
    
    if( top != null ) {
      top.addCallbackParams( paramName, paramValue);
    }
  }

  /**
   * Targets the root element and, unlike addExtraParameter, applies even after collecting has
   * stopped.
   */
  public void addRootParameter(String key, String value) {
	if( fComponentStack != null ) {
      TransactionStackElement root = fComponentStack.getHead();
      if( root != null ) {
        root.addCallbackParams( key, value );
      }
	}
  }	

  /**
   * Any failure other than ThreadDeath is logged verbosely and swallowed, so a faulty callback
   * cannot break the traced code. ThreadDeath is rethrown so the thread can stop.
   */
  private void addCallbackParameters(IComponentParameterCallback callback, HashMap map) {
    try {
      if (callback != null) {
        callback.IComponentParameterCallback_addParameters(map);
        String URL = (String) map.get("URL");
        if (URL != null) {
          fURL = URL;
        }
      }
    } catch (ThreadDeath td){
      throw td;
    } catch (Throwable t) {
      try {
        AgentShim.getAgent().IAgent_getModuleFeedback().verbose(AgentShim.getAgent().IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Transaction_Trace_Error_Accessing_Parameters"));
        AgentShim.getAgent().IAgent_getModuleFeedback().verbose(t);
      } catch (ThreadDeath td){
        throw td;
      } catch (Throwable t2) {
      }
    }
  }
  
  /**
   * Joins the agent triplet with "|" only when it has exactly three entries, giving "h|p|a" for
   * {"h","p","a"}; any other length yields an empty string.
   */
  private String getAgentNameQualifier() {
    String[] triplet = agent.IAgent_getHostProcessAgentTriplet();
    StringBuffer temp = new StringBuffer();
    if (triplet.length == 3) {
      temp.append(triplet[0]);
      for (int i = 1; i < triplet.length; i++) {
        temp.append("|");
        temp.append(triplet[i]);
      }
    }
    return temp.toString();
  }
  
  //pushes element into stack and does necessary (including UI) accounting when transaction is clamped
  //returns value from push operation
  private boolean handleAdd(String component, IComponentParameterCallback callback) {
    boolean result = false;
    boolean headState = false;
    if (fComponentStack.getHead() == null) {
      headState = true;
    }
    result = push(new TransactionStackElement( this, component, callback) );
    if( headState && result ) {
        SharedCrossProcessData cache = agent.IAgent_getComponentTracer().getCrossProcessDataCache();
        cache.addParamOut("TxnTraceId",fTransactionIdentity);
      }
    if (fMagnitude < fComponentCountClamp) {
      ++fMagnitude;
    } else { //magnitude of stack is too high: stop transaction collection
    	fKeepCollecting = false;
    	fComponentClampOcurred = true;
    	// The warning prints at most once per transaction, and only while the process-wide clamp
    	// count, this one included, stays below 50.
    	int incrementedErrorCount = ++sErrorMsgCount;
    	if ( !fSpewedClampError &&  incrementedErrorCount < kErrorMsgSoftLimit) {
    		fSpewedClampError = true;
    		fFeedback.warn("Transaction trace component limit of " + fComponentCountClamp + " reached, recording of any new components will cease for this transaction.");
    	}
    }
    if (fKeepChecking) { //don't re-run filters if we've made a decision
      fFilterPassed = collectIfPassesFilters(fComponentStack);
      if (fFilterPassed) {
        fKeepChecking = false;
      }
    }
    return result;
  }
  
  /**
   * After a clamp, removes first cancel the dropped adds recorded in the marker. Once the marker
   * is 0, a remove belongs to a recorded element and re-enables collecting so it can pop. For
   * example, two dropped adds take two removes before popping resumes.
   */
  public void IBlameStack_removeComponent(String component) {
	fHasPopped = true;
	if (fComponentClampOcurred) {
		if(fComponentClampMarker > 0) {
	    	fComponentClampMarker--;
		}
	    else if(fComponentClampMarker == 0) { //not pop when the stack was not empty, but when the stack goes to 0 entries.
	     	fKeepCollecting = true;
	    }
	 }	
	if (!fKeepCollecting) { 
	  return; 
    }
    // The first pop with no filter passed ends filter checking. Without tail filters the
    // transaction can no longer qualify, so collecting stops and nothing is reported.
    if (fKeepChecking) {	//haven't found a head component yet
      fKeepChecking = false;
      if (!fTailFilter) {  //there are no tail filters - just look at the head
        fKeepCollecting = false;
      }
    }
    Assertion.wilyAssert(false);
   
      if (!fComponentStack.isEmpty()) {
        TransactionStackElement element = pop();
        Assertion.wilyAssert(false);
        boolean empty = fComponentStack.isEmpty();
        // Only the last element, the root, gets one-time parameters. Other finished elements are
        // attached as children of the new top.
        TransactionComponentData data = element.finish(empty); //adds transaction data for this stack element - if this is the root, adds one-time params.
        if (data != null) {
        	if (empty) { //root is done
        		/* if clamp occurred, add the count of components after the clamp as 'Components Not Shown' */
        		if(fComponentClampOcurred) {
        			data.setParameterValue("Components Not Shown", Integer.toString(fComponentClampAfterCount) );
        		}
        		reportIfPassesFilters(data);  //see if we want to collect it
        	} else {
        		peek().addSubElement(data);
        	}
        }
      }

     
  }
  
  /**
   * A plain filter pass stops the loop and reports the data unchanged. A neutral pass also reports
   * it unchanged. A sampling pass without a plain one reports a copy marked Sampled, and this wins
   * over a neutral pass: sampling and neutral together give a Sampled copy.
   */
  private void reportIfPassesFilters(TransactionComponentData data) {
    boolean passedSamplingFilter = false;
    boolean passedFilter = false;
    boolean passedNeutralFilter = false;
    for (int i = 0; i < fFilters.length; ++i) {
      if (fFilters[i].ITransactionTraceFilter_passesFilter(data)) {
        if( fFilters[i] instanceof ISamplingTransactionTraceFilter ) {
          passedSamplingFilter = true;
        } else if( fFilters[i] instanceof INeutralTransactionTypeTraceFilter ) {
          passedNeutralFilter = true;
        } else {    
          passedFilter = true;
          break;
        }
      }
    }
    if( passedSamplingFilter && !passedFilter ) {
      TransactionComponentData sampleData = replaceEventTypeWithSampled( data );
      fListener.ITransactionTraceListener_reportTransaction(sampleData);
    } else if ( passedNeutralFilter || passedFilter ) {
      fListener.ITransactionTraceListener_reportTransaction(data);
    }
  }
  
  /**
   * Builds a new root with the same children and a copied parameter map, so the original data
   * keeps "Normal".
   */
  private TransactionComponentData replaceEventTypeWithSampled( TransactionComponentData root ) {
    TransactionComponentData[] children = new TransactionComponentData[root.getSubNodeCount()];
    for( int i=0; i< children.length; i++ ) {
      children[i] = (TransactionComponentData) root.getSubNode(i);
    }
    HashMap params = new HashMap();
    params.putAll( root.getParameters() );
    params.put( "Trace Type", "Sampled" );
    
    TransactionComponentData newRoot = new 
                   TransactionComponentData(root.getResource(), root.getStartTime(), 
                                            root.getDuration(), params, children);
    return newRoot;
  }
  
  /**
   * The parameters are stored on the element so the next pushed element inherits them. For
   * example, a root callback adding "URL" makes URL visible to filters for every child. Every
   * filter is asked, so any matching head filter marks head-filter success, and the propagation
   * flag is set at most once per call.
   */
  private boolean collectIfPassesFilters(StackLinkedList transactionStackElements) {
    Assertion.wilyAssert(false);
    TransactionStackElement element = transactionStackElements.getTail();
    HashMap parameters = new HashMap();
    if ( element != null) {
      TransactionStackElement prev = element.getPrevious();
      if ( prev != null ) {
        HashMap prevParameters = prev.getParameters(); 
        if (prevParameters != null) {
          parameters.putAll(prevParameters);
        }
      }
      if (parameters == null) {
        parameters = new HashMap(4);
      }
      element.setParameters(parameters);
      if (element.fCallback != null) {
        try {
          element.fCallback.IComponentParameterCallback_addParameters(parameters);
        } catch(Exception e) {
          fFeedback.error(fLocalizer.IStringLocalizer_getLocalizedString("Agent_Transaction_Trace_Error_Accessing_Parameters"));
          fFeedback.verbose(e);
        }
      }
    }
    
    boolean shouldCollect=false;
    boolean isMarked=false;
    // The cache is fetched even when no filter matches, and is only touched when a head filter
    // accepts.
    SharedCrossProcessData cache = agent.IAgent_getComponentTracer().getCrossProcessDataCache();
    
    for (int i = 0; i < fFilters.length; ++i) {
      if (fFilters[i].shouldCollect(parameters)) {
        shouldCollect=true;
    	if (fFilters[i].isHeadFilter()) {
          fHeadFilterPassed = true;
		  if (cache!=null && !isMarked) {
		    cache.setPropagationFlag(1);
		    isMarked=true;
		  }
		}
      }
    }
    return shouldCollect;
  }
  
  public BlameStackSnapshot IBlameStack_getSnapshot(String component) { 
    return BlameStackSnapshot.kEmptyBlameStackSnapshot;
  }

  /**
   * Reports empty once collecting stops, so callers treat an abandoned transaction as having
   * nothing on the stack.
   */
  public boolean IBlameStack_isEmpty() {
    if (!fKeepCollecting) {
      return true;
    }
    return fComponentStack.isEmpty();
  }
  
  /**
   * Keeps the listener, filters and clamps but resets all per-transaction flags and counters and
   * generates a fresh id, ready for the next transaction.
   */
  public void IBlameStack_tearDown() {
    fComponentStack.clear();
    initializeSimpleState();
  }
  
  //unsupported/deprecated methods - this blame stack doesn't need them
  public void setEndBoundary(String component) {}
  public void setFrontBoundary(String component) {}
  public boolean hasFrontBoundary() { return false; }
  public boolean noteBoundaryError() {return false;}
  
  private TransactionStackElement peek() { return fComponentStack.getTail(); }
  
  /**
   * Returns whether the stack was empty before the call, even when the element is refused. The
   * head clamp applies only before the first pop and without tail filters: with a limit of 30, 31
   * pushes are accepted and the 32nd stops the transaction.
   */
  private boolean push(TransactionStackElement component) {
    boolean result = fComponentStack.isEmpty();
    boolean doAdd = true;
    if (fKeepChecking && !fHasPopped && !fTailFilter) {
      if (fInitialPushCount > fHeadFilterClamp) {
        doAdd = false;
        fKeepChecking = false;
        fKeepCollecting = false;
        fFeedback.warn("Transaction trace head component limit of " + fHeadFilterClamp + " reached, transaction will stop recording.");
      } else {
        ++fInitialPushCount;
      }
    }
    if (doAdd) {
      fComponentStack.add(component);    
    }
    return result;
  }
  
  private TransactionStackElement pop() {
    Assertion.wilyAssert(false);
    return fComponentStack.removeLast();
  }
    
  
  //allows unit testing of filter
  public ITransactionTraceFilter[] debug_getFilters() { return fFilters; }
  public boolean debug_getKeepCollecting() { return fKeepCollecting; }
  public boolean debug_getKeepChecking() { return  fKeepChecking; }
  public void debug_reportIfPassesFilters(TransactionComponentData data) { reportIfPassesFilters(data); }

  public void endBoundaryPopped(String component) {
  }

  public void frontBoundaryPopped(String component) {
  }

  /**
   * Map-component notifications have no effect on this stack's recorded tree.
   */
  public void addMapComponent( IStackType stackType, String component) {
  }

  public void removeMapComponent(IStackType stackType, String component) {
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
   * Reflects only filter passes seen while pushing, not the report decision taken when the root
   * pops.
   */
  public boolean getHeadFilteringStatus() {
  return fFilterPassed;
  }

  /**
   * @return true if there is more data to propagate for the given agent context.
   *
   */
  public boolean shouldCurrentTraceBePropagated() {
    if (!fKeepChecking && !fKeepCollecting){
      return false;
    }
    if ( fHeadFilterPassed ) {
      return true;
    }
    if (!agent.IAgent_getTransactionTraceController().isTailFilterPropagationEnabled() && fTailFilter){
      return false;
    }
    return fFilterPassed;
  }

  public void addMapComponent(IStackType type, String component, String paramName,
      String paramValue) {
  }

  public void addMapComponent(IStackType type, String component, HashMap paramsNoLength) {
  }

  /**
   * @return count of Transaction Blame Stack Elements
   */
  public int getSize() {
    return fComponentStack.getSize();
  }

  /**
   * @return count of Components above CLAMP_SIZE
   */
  public int getComponentCountAfterClampSet() {
	return fComponentClampAfterCount;
  }

  public boolean isTransactionTraceClamped(){
	  return fComponentClampOcurred;
  }

  /**
   * Shows only the component names of root and top, or null for an empty stack.
   */
  public String toString() {
	String head = null;
	String tail = null;
    TransactionStackElement headEle = fComponentStack.getHead();
    TransactionStackElement tailEle = fComponentStack.getTail();
	if(headEle != null){
		head = headEle.getComponent();
	}
	if(tailEle != null){
		tail = tailEle.getComponent();
	}
	return ( "[TransactionRecordingBlameStack: head=" + head + ", tail=" + tail + "]");
  }
  
  public void popMapComponent(IStackType stackType, String componentKey) {
  }
}
