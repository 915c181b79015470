/*
 * Connects the agent's transaction-trace cross-process correlation data to WebSphere's
 * UserWorkArea service, which it looks up through JNDI and calls only by reflection. A static
 * status, shared by every instance, records whether a JNDI lookup has found the work area, and
 * each public entry point checks it through isValidForPlatform before doing any work. Each thread
 * has a holder in a ThreadLocal with its work area and a count of nested transactions using it.
 * initialize creates or reuses that area and calls begin, getCurrentCrossProcessData fills the
 * agent's cache from incoming data or a new GUID, incrementAndPropagateSequenceId writes the cache
 * back, and teardown removes the property and calls complete.
 */
package com.dorratra.introscope.agent.transactiontrace.websphere;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.transactiontrace.APlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData.SerializableSharedCrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.naming.ConfigurationException;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Instances share the platform status, the per-thread work areas and the reflection helper through
 * static fields; only the countdown, feedback channel, bad-thread set and hash belong to each
 * instance.
 */
public class WebSpherePlatformCrossProcessDataHelper implements IPlatformCrossProcessDataHelper
{
	/**
	 * Counts the lookups left before a warning; it is reset to the initial value after a success
	 * or after each warning, so failures are counted in rounds of kCountdownInitialValue.
	 */
	private int checkCountdown; // when inWASContextStatus is unknown maintain retries
	private static final int kCountdownInitialValue = 500;
	private IModuleFeedbackChannel feedback;
    private int hashcode;
    
	/**
	 * Holds thread names rather than Thread objects, so any thread with a recorded name is
	 * skipped; it is synchronized because isValidForPlatform runs on many threads.
	 */
	private Set badThreads;
	/**
	 * Static, so one successful lookup from any instance or thread marks every instance as valid;
	 * only setInWASContext moves it back to may-be-valid, and no code in this class sets any third
	 * value.
	 */
	private static int inWASContextStatus = APlatformCrossProcessDataHelper.kMayBeValidForPlatform; // 0 -> in WAS context, 2 -> unknown
	
	/**
	 * Name passed to begin on the work area each time a transaction starts on a thread.
	 */
	private static final String kWorkAreaName = "com.dorratra.introscope.transactiontrace.WorkAreaName";
	public static final String kWorkAreaJNDIName = "java:comp/websphere/UserWorkArea";
	
	public WebSpherePlatformCrossProcessDataHelper(IModuleFeedbackChannel feedbackI)
	{
		feedback = feedbackI;
		checkCountdown = kCountdownInitialValue;
		
		// threads whose JNDI lookup failed with a ConfigurationException are not checked again
		badThreads = Collections.synchronizedSet(new HashSet());
        // Derived from the class name, so every instance holds the same value; compareTo measures
        // other objects against it.
        hashcode = this.getClass().getName().hashCode();
    }

	/**
	 * Returns the shared status and does a JNDI lookup only while that status is may-be-valid and
	 * the countdown is positive. Example: the first lookup that finds the work area sets the
	 * static status to valid, and every later call on any thread returns valid with no lookup. A
	 * NameNotFoundException goes back to the caller, and that call skips the countdown warning.
	 */
	public int isValidForPlatform() throws NameNotFoundException
	{
		String threadName = Thread.currentThread().getName();
		int result = inWASContextStatus;
		
		// A thread whose JNDI configuration was rejected is never looked up again; it gets the
		// current shared status, which may still be valid because another thread succeeded.
		if (badThreads.contains( threadName ))
			return inWASContextStatus;
			
		// Once the status is valid this block is skipped for good; after that, lookups per thread
		// happen only in createNewWorkArea.
		if (result == APlatformCrossProcessDataHelper.kMayBeValidForPlatform && checkCountdown > 0) // check status via JNDI lookup
		{
			checkCountdown--;
			InitialContext jndi = null;
			try
			{
				jndi = new InitialContext();
				Object workAreaObj = jndi.lookup(kWorkAreaJNDIName);
				if (workAreaObj != null)
				{
					inWASContextStatus = APlatformCrossProcessDataHelper.kIsValidForPlatform;
					result = inWASContextStatus;
					checkCountdown = kCountdownInitialValue;
				}
			}
			catch (ConfigurationException ce)
			{
				// Recorded by name so the guard above stops further lookups from this thread; the
				// shared status stays unchanged.
				badThreads.add(threadName);
			}
			catch(NameNotFoundException nnfe)
			{
				// Passed on; each public caller catches it, reports it as an error through the
				// agent's feedback and treats the platform as not valid for that call.
				throw nnfe;
			}
			catch(NamingException ne)
			{
				try {
					AgentShim.getAgent().IAgent_getModuleFeedback().error(ne);
				} catch (AgentNotAvailableException e1) {
					e1.printStackTrace();
				}
			}
			// Example: 500 calls that fail without a NameNotFoundException take the countdown from
			// 500 to 0, so the 500th call logs one warning and the count starts again at 500;
			// lookups go on in rounds.
			if (checkCountdown <= 0)
			{
				feedback.warn("WebSphere cross-process support: Unable to access the UserWorkArea service for " + kCountdownInitialValue + " attempts.");
				checkCountdown = kCountdownInitialValue;
			}
		}

		return result;
	}

	/** 
	 * Resets the WAS context status to unknown so that it is checked again.
	 */
	public static void setInWASContext()
	{
		// The next isValidForPlatform call on any instance does a fresh JNDI lookup, subject to
		// that instance's countdown and bad-thread set.
		inWASContextStatus = APlatformCrossProcessDataHelper.kMayBeValidForPlatform;
	}
	
	/**
	 * Gets called at entry to a transaction. 
	 */
	public boolean initialize(IModuleFeedbackChannel feedback){
		// When the platform is valid, each call adds one user to the thread's work area, either by
		// storing a new area or by raising the count for a nested transaction, and then calls
		// begin; teardown undoes one such call. Returns true only when begin returned normally.
		boolean result = false;
		//should disable if not in WAS context
		try{
			if(isValidForPlatform() == APlatformCrossProcessDataHelper.kIsValidForPlatform ){
				PerThreadWorkAreas workAreas = (PerThreadWorkAreas)fWorkAreasThreadLocal.get();
				Object workAreaObj = workAreas.getWorkArea();
				// First transaction on this thread: the lookup also resolves and caches the work
				// area methods, and a NoSuchMethodException from that step reaches the generic
				// catch below, is logged only at debug level and leaves nothing stored.
				if( workAreaObj == null ){
					workAreaObj = sHelper.createNewWorkArea();
					workAreas.setWorkArea(workAreaObj);
				}else{
					// A nested transaction on the same thread reuses the stored area; the count
					// lets teardown clear it only when the outermost transaction ends.
					workAreas.incrementWorkAreas();
					
					
					if( feedback.isDebugEnabled() ){
						feedback.debug("Added a new work area for this thread: " + 
						Thread.currentThread() + ", total areas now: " + workAreas.numOfWorkAreas);
					}
				}
				if( workAreaObj != null ){
					result = sHelper.initialize(feedback);
				}
			}
		} catch (NameNotFoundException e) {
			try {
				AgentShim.getAgent().IAgent_getModuleFeedback().error(e);
			} catch (AgentNotAvailableException e1) {
				e1.printStackTrace();
			}
		}
		catch(Exception e){
			// Any other exception, including reflection failures, is logged only at debug level
			// and leaves the result false.
			if( feedback.isDebugEnabled() ){
				feedback.debug(e);
			}
		}
		return result;
	}
	
	/**
	 * Returns the current thread's work area or null; the ThreadLocal creates a holder on first
	 * access, so the holder itself is never null.
	 */
	private static final Object getWorkAreaObject(){
		PerThreadWorkAreas workAreas = (PerThreadWorkAreas)fWorkAreasThreadLocal.get();
		return workAreas.getWorkArea();
	}
	
	/**
	 * Teardown runs only when the platform is valid; otherwise the count that initialize raised on
	 * this thread is left as it is.
	 */
	public void teardown(IModuleFeedbackChannel feedback){
		try {
			if( isValidForPlatform() == APlatformCrossProcessDataHelper.kIsValidForPlatform ){
				sHelper.teardown(feedback);
			}
		} catch (NameNotFoundException e) {
			try {
				AgentShim.getAgent().IAgent_getModuleFeedback().error(e);
			} catch (AgentNotAvailableException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null if not running in a WAS context or if the cross process
	 * data cannot be obtained.
	 */
	public SharedCrossProcessData getCurrentCrossProcessData(boolean createInstance, IModuleFeedbackChannel feedback){
		// Delegates to the reflection helper only when the platform is valid; null also comes back
		// after a reported NameNotFoundException or when the helper finds no cache or work area.
		SharedCrossProcessData result = null;
		try {
			if( isValidForPlatform() == APlatformCrossProcessDataHelper.kIsValidForPlatform ){
				result = sHelper.getCrossProcessObject(createInstance,feedback);
			}
		} catch (NameNotFoundException e) {
			try {
				AgentShim.getAgent().IAgent_getModuleFeedback().error(e);
			} catch (AgentNotAvailableException e1) {
				e1.printStackTrace();
			}
		}
		return result;
	}

	public int compareTo(Object obj ) 
    {
        // The int difference between the other object's hashCode and this class's name hash, which
        // is zero exactly when the two are equal.
        return(obj.hashCode() - hashcode);
    }
    
	/**
	 * Unlike the other entry points this does not call isValidForPlatform; it relies on
	 * setCrossProcessObject writing only when the thread has a work area. An unavailable agent is
	 * ignored without a message.
	 */
	public void incrementAndPropagateSequenceId(IModuleFeedbackChannel feedback) {
		try {
			
			// The sequence id is raised in the agent's cache before it is written, so the next
			// process receives the incremented value.
			SharedCrossProcessData cache = AgentShim.getAgent().IAgent_getComponentTracer().getCrossProcessDataCache();
			if (cache != null)
				cache.incrementSequenceId();
			
			sHelper.setCrossProcessObject(cache,feedback);			
		} catch (AgentNotAvailableException e) {

		}
	}

	public int getPlatformType(){
		return APlatformCrossProcessDataHelper.kWebspherePlatformType;
	}

	private static IModuleFeedbackChannel feedbackChannel;
	
	/**
	 * Holds the work area of the current thread and the number of
	 * transactions currently using it.
	 */
	private static final class PerThreadWorkAreas{
		
		/**
		 * Number of initialize calls on this thread not yet matched by teardown; the work area is
		 * kept while this is positive.
		 */
		private int numOfWorkAreas = 0;
		private Object workAreaObject = null;
		
		PerThreadWorkAreas(){
			
		}
		
		Object getWorkArea(){
			return workAreaObject;
		}
		
		/**
		 * Stores the area and counts it as one more user; replacing an area already present only
		 * logs a warning and still raises the count.
		 */
		void setWorkArea(Object wa){
			if( workAreaObject != null ){
				try {
					AgentShim.getAgent().IAgent_getModuleFeedback().warn("setWorkArea(); no need to set new work area; work area is already present; " +  "numOfWorkAreas: " + numOfWorkAreas );
				} catch (AgentNotAvailableException e) {
					e.printStackTrace();
				}
			}
			workAreaObject = wa;
			incrementWorkAreas();
		}
		
		void incrementWorkAreas(){
			numOfWorkAreas++;
			try {
				if( AgentShim.getAgent().IAgent_getModuleFeedback().isDebugEnabled() ){
					AgentShim.getAgent().IAgent_getModuleFeedback().warn ("incrementWorkAreas() after: " + numOfWorkAreas);
				}
			} catch (AgentNotAvailableException e) {
				e.printStackTrace();
			}
		}
		
		void decrementWorkAreas(){
			// Keeps the count from going negative when teardown runs more often than initialize; a
			// warning is logged instead.
			if( numOfWorkAreas > 0 ){
				
				numOfWorkAreas--;
				// The last user is gone, so the reference is dropped and the next initialize looks
				// up a fresh work area.
				if( numOfWorkAreas == 0 ){
					workAreaObject = null;
					try {
						if( AgentShim.getAgent().IAgent_getModuleFeedback().isDebugEnabled() ){
							AgentShim.getAgent().IAgent_getModuleFeedback().debug("decrementWorkAreas(): number of work areas has been made zero");
						}
					} catch (AgentNotAvailableException e) {
						e.printStackTrace();
					}
				}
			}else{
				try {
					AgentShim.getAgent().IAgent_getModuleFeedback().warn("decrementWorkAreas(): number of work areas are already zero");
				} catch (AgentNotAvailableException e) {
					e.printStackTrace();
				}
			}
			try {
				if( AgentShim.getAgent().IAgent_getModuleFeedback().isDebugEnabled() ){
					AgentShim.getAgent().IAgent_getModuleFeedback().debug("decrementWorkAreas() after: " + numOfWorkAreas);
				}
			} catch (AgentNotAvailableException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * initialValue gives each thread its own holder on its first get, so the casts of get()
	 * elsewhere in this class always see a non-null holder.
	 */
	private static ThreadLocal fWorkAreasThreadLocal = new ThreadLocal(){
		protected Object initialValue(){
			return new PerThreadWorkAreas();
		}
	};
	
	/**
	 * One helper shared by all instances and threads; its Method fields are resolved on the first
	 * successful createNewWorkArea and reused afterwards.
	 */
	private static WebSphereWorkAreaReflectionHelper sHelper = new WebSphereWorkAreaReflectionHelper();
	
	/**
	 * Cached String class, filled on first use while the reflection signatures below are built.
	 */
	static Class stringClass;
	/**
	 * Loads a class by name, rethrowing a missing class as NoClassDefFoundError.
	 */
	static Class classForName(String className){
		// Converting to NoClassDefFoundError lets static field initializers call this, since they
		// cannot throw checked exceptions; the original exception is kept as the cause.
		try{
			return Class.forName(className);
		}catch(ClassNotFoundException e){
			NoClassDefFoundError ncdfe = new NoClassDefFoundError();
			ncdfe.initCause(e);
			throw ncdfe;
		}
	}
	
	static Class serializableClass;
	private static class WebSphereWorkAreaReflectionHelper{
		
		private Method getMethod;
		private Method setMethod;
		private Method beginMethod;
		private Method completeMethod;
		private Method removeMethod;
		
		private boolean valid = true;
		
		private static final String kGetMethodName = "get";
		/**
		 * Signature get(String); begin and remove reuse this same array.
		 */
		private static final Class[] kGetMethodSignature = new Class[]{ (stringClass == null) ? stringClass = classForName("java.lang.String") : stringClass };
		
		private static final String kSetMethodName = "set";
		/**
		 * Signature set(String, Serializable), matching the key and outgoing serializable data
		 * that setCrossProcessObject passes.
		 */
		private static final Class[] kSetMethodSignature = new Class[]{ (stringClass == null) ? stringClass = classForName("java.lang.String") : stringClass, 
			                                                            (serializableClass == null) ? serializableClass = classForName("java.io.Serializable") : serializableClass
		                                                              };
		
		private static final String kBeginMethodName = "begin";
		private static final Class[] kBeginMethodSignature = kGetMethodSignature;
		
		private static final String kCompleteMethodName = "complete";
		private static final Class[] kCompleteMethodSignature = new Class[]{ };
		
		private static final String kRemoveMethodName = "remove";
		private static final Class[] kRemoveMethodSignature = kGetMethodSignature;
		
		/**
		 * Key under which the cross-process data is stored, read and removed in the work area.
		 */
		private static final String kPropertyKey = "com.dorratra.introscope.spec.server.transactiontrace.websphere.WorkAreaPropertyKey";
		
		WebSphereWorkAreaReflectionHelper()
		{
		}
		
		/**
		 * Calls begin with kWorkAreaName on the thread's work area; any Throwable, including an
		 * unresolved Method, is logged at debug level and gives false.
		 */
		private boolean initialize(IModuleFeedbackChannel feedback){
			boolean result = false;
			try{
				Object workAreaObj = WebSpherePlatformCrossProcessDataHelper.getWorkAreaObject();
				if( workAreaObj != null ){
					Object[] beginArgs = new Object[1];
					beginArgs[0] = kWorkAreaName;
					beginMethod.invoke(workAreaObj, beginArgs);
					result = true;
				}
			}catch(Throwable t){
				if( feedback.isDebugEnabled() ){
					feedback.debug("WebspherePlatformCrossProcessDataHelper: initialize unable to access workArea " + t);
				}
			}
			return result;
		}
		
		private void teardown(IModuleFeedbackChannel feedback){
			if( feedback.isDebugEnabled() ){
				feedback.debug("WebspherePlatformCrossProcessDataHelper: teardown actual tearing down started for thread: " + Thread.currentThread() );
			}
			Object workAreaObj = null;
			PerThreadWorkAreas workAreas = (PerThreadWorkAreas)fWorkAreasThreadLocal.get();
			// The area is read before the count is lowered, because lowering it to zero clears the
			// stored reference; remove and complete still run on the area read here.
			workAreaObj = workAreas.getWorkArea();
			workAreas.decrementWorkAreas();
			if( workAreaObj != null ){
				try{
					Object[] removeArgs = new Object[1];
					removeArgs[0] = kPropertyKey;
					// Removes this agent's property first, then complete ends the work area begun
					// in initialize; each step fails on its own and is only logged.
					removeMethod.invoke(workAreaObj, removeArgs);
				}catch(Throwable t){
					if( feedback.isDebugEnabled() ){
						feedback.debug("WebspherePlatformCrossProcessDataHelper: teardown unable to access workArea for remove" + t.getCause());
					}
				}
			
				try{
					Object[] completeArgs = new Object[0];
					completeMethod.invoke(workAreaObj, completeArgs);
					if( feedback.isDebugEnabled() ){
						feedback.debug("WebspherePlatformCrossProcessDataHelper: teardown actual tearing down complete for thread: " + Thread.currentThread() );
					}
				}catch(Throwable t){
					if( feedback.isDebugEnabled() ){
						feedback.debug("WebspherePlatformCrossProcessDataHelper: teardown unable to access workArea for complete" + t.getCause());
					}
				}
			}
		}
		
		/**
		 * Returns the JNDI work area, or null on a NamingException; a NoSuchMethodException from
		 * resolving the methods goes on to the caller.
		 */
		private Object createNewWorkArea() throws NoSuchMethodException 
		{
			Object result = null;
			InitialContext jndi = null;
			try
			{
				jndi = new InitialContext();
				result = jndi.lookup(kWorkAreaJNDIName);
				if (result != null)
				{
					Class userWorkAreaClass = result.getClass();
					getMethodObjects(userWorkAreaClass);
					valid = true;
				}
			}
			catch (NamingException ne)
			{
				// no work area available
			}
			return result;
		}
		/**
		 * Looks up and caches the UserWorkArea methods by reflection.
		 */
		private void getMethodObjects(Class workAreaClass) throws NoSuchMethodException 
		{
			// Each Method is resolved once, so later calls keep the ones from the first class
			// seen; getMethod finds only public methods.
			if( getMethod == null ){
				getMethod = workAreaClass.getMethod(kGetMethodName, kGetMethodSignature);
			}
			if( setMethod == null ){
				setMethod = workAreaClass.getMethod(kSetMethodName, kSetMethodSignature);
			}
			if( beginMethod == null ){
				beginMethod = workAreaClass.getMethod(kBeginMethodName, kBeginMethodSignature);
			}
			if( completeMethod == null ){
				completeMethod = workAreaClass.getMethod(kCompleteMethodName, kCompleteMethodSignature);
			}
			if( removeMethod == null ){
				removeMethod = workAreaClass.getMethod(kRemoveMethodName,kRemoveMethodSignature);
			}
			
		}
		
		SharedCrossProcessData getCrossProcessObject(boolean createInstance, IModuleFeedbackChannel feedback) 
		{
			SharedCrossProcessData result = null;
			try 
			{
				SharedCrossProcessData cache = AgentShim.getAgent().IAgent_getComponentTracer().getCrossProcessDataCache();
				// No agent cache means no data, so null is returned without touching the work
				// area.
				if (cache == null)
					return result;
				
				String existingCorrelationInfo = cache.getCorrelationID();
				// A correlation id already in the cache means this thread's transaction already
				// has data, so the cache is returned marked as not first in process.
				if ( existingCorrelationInfo != null)
				{                
					if( feedback.isDebugEnabled() )
					{
						AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: using existing cache");
					}
					cache.setFirstInProcessFlag(false);
					return cache;
				}
				
                Object workAreaObj = WebSpherePlatformCrossProcessDataHelper.getWorkAreaObject();
				if (workAreaObj == null)
					return result;
				//try getting data from WAS userworkarea
				Object[] args = new Object[1];
				args[0] = kPropertyKey;
				SharedCrossProcessData data = null;
				// Reads the incoming data stored under kPropertyKey; only a
				// SerializableSharedCrossProcessData instance is used, and anything else counts as
				// absent.
				Object obj = getMethod.invoke(workAreaObj,args);
				SerializableSharedCrossProcessData serObj = null;
				if( obj != null ){
					if( obj instanceof SerializableSharedCrossProcessData ){
						serObj = (SerializableSharedCrossProcessData)obj;
					}
					else{
						if( feedback.isDebugEnabled() ){
							AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: received an older/incompatible cross process data on wire." +
									"Ignoring this data, creating new correlation data");
						}
					}
				}
				else{
					if( feedback.isDebugEnabled() ){
						AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: received null object on get from workAarea");
					}
				}
				if( serObj != null ){
					
					data = new SharedCrossProcessData();
					data.syncCache(serObj);
					
					if( feedback.isDebugEnabled() ){
						AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: syncing SharedCrossProcessData with data from workArea");
					}
				}
				// Example: incoming data with correlation id X and sequence id S copies X, S, the
				// propagation flag and the optional params into the cache; incoming data without a
				// correlation id leaves the cache without one but still returns it.
				if (data != null)
				{
					if( feedback.isDebugEnabled() ){
						AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: populating the cache with data from cross process workAarea");
					}
					String corid = data.getCorrelationID();
					if( corid != null ){
						
						cache.setCorrelationID(corid);
						SequenceId seq = data.getSeqID();
						if( seq != null ){
							String seqid = seq.getSequenceId();
							cache.createSeqID(seqid);
						}
						
						cache.setPropagationFlag(data.getPropagationFlag() );
						
						cache.copyOptionalParamsIn( data );
					}else{
						if( feedback.isDebugEnabled() ){
							AgentShim.getAgent().IAgent_getModuleFeedback().debug("Incorrect/Blank correlation information was obtained from workAarea. Cross process correlation may not work correctly");
						}
					}
				}
				else
				{
					if( feedback.isDebugEnabled() ){
						AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: populating the cache with created cross process data");
					}
					// With no usable incoming data, this process starts the correlation with a new
					// GUID, a fresh sequence id and propagation flag 0.
					cache.setCorrelationID(GUIDGenerator.getInstance().generateKey(), true);
					cache.createSeqID();
					cache.setPropagationFlag(0);
				}

				return cache;
			}
			catch (ThreadDeath t)
			{
				// ThreadDeath is rethrown so that a stopped thread still stops; any other
				// Throwable is only logged at debug level and the method returns null.
				throw t;
			}
			catch (Throwable t) 
			{				
				try
				{
					if( feedback.isDebugEnabled() ){
						feedback.debug("WebspherePlatformCrossProcessHelper: getCrossProcessObject work area service error " + t);
					}	
				}
				catch (ThreadDeath td2)
				{
					throw td2;
				}
				catch (Throwable t2)
				{
				}
				
			}
			return result;
		}
	
		boolean setCrossProcessObject(SharedCrossProcessData data, IModuleFeedbackChannel feedback) 
		{
			// Writes the outgoing serializable form of data under kPropertyKey and returns true
			// only when set returned normally; it returns false when the thread has no work area
			// or any error occurs.
			boolean result = false;
			try
			{
				Object workAreaObj = WebSpherePlatformCrossProcessDataHelper.getWorkAreaObject();
				if( workAreaObj != null ){
					Object[] args = new Object[2];
					args[0] = kPropertyKey;
					args[1] = data.getOutgoingSerializableInstance();
					
					setMethod.invoke(workAreaObj, args);
					
					
					result = true;
				}
			}
			catch (ThreadDeath t) 
			{
				throw t;
			}
			catch (Throwable t) {
				try
				{
					if( feedback.isDebugEnabled() ){
						feedback.debug("WebspherePlatformCrossProcessHelper: setCrossProcessObject work area service error " + t.getCause() );
					}	
                
				}
				catch (ThreadDeath td2)
				{
					throw td2;
				}
				catch (Throwable t2)
				{
                                //we have to consume these...
				}
			}
			return result;
		}
	
		boolean removeCrossProcessObject(IModuleFeedbackChannel feedback){
			// Removes the property and completes the work area without changing the per-thread
			// count kept by PerThreadWorkAreas.
			boolean result = false;
			try
			{
				Object workAreaObj = WebSpherePlatformCrossProcessDataHelper.getWorkAreaObject();
				if( workAreaObj != null ){
					Object[] removeArgs = new Object[1];
					removeArgs[0] = kPropertyKey;
					removeMethod.invoke(workAreaObj, removeArgs);
					Object[] completeArgs = new Object[0];
					completeMethod.invoke(workAreaObj, completeArgs);
	
					result = true;
				}
			}
			catch (ThreadDeath t) 
			{
				throw t;
			}
			catch (Throwable t) {
				try
				{
					if( feedback.isDebugEnabled() ){
						feedback.debug("Unable to access the WebSphere work area service: " + t.toString());
					}	
                    
				}
				catch (ThreadDeath td2)
				{
					throw td2;
				}
				catch (Throwable t2)
				{
                                    // do nothing.  trying to consume...
				}
			}
			return result;	
		}
	
		boolean isValid(){
			return valid;
		}
	
	};
}
