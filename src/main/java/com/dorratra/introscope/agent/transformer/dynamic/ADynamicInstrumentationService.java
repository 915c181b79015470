/*
 * Routes dynamic instrumentation requests to a delegate supplied by an agent extension, and turns
 * changes to directives into class redefinitions. Most public operations first call
 * checkInitialized, which needs an added delegate, fCanRun still true, and a successful lazy
 * delegate.initialize(transformer). They then forward the call, or return a result with status
 * kServiceNotAvailable and a fixed verbose cause. Add, remove, make-permanent, label and
 * temporary-removal operations first update the delegate's records, then clean transient data and
 * have the transformer redefine a class, class tree or group. Callbacks feed the redefined bytes
 * back to the delegate and write failures into the shared result object. fDIStatus, the busy flag
 * and the one-shot broadcast flag are shared state: busy changes and shutdown set the broadcast
 * flag, and isForcedBroadcast consumes it.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentConstants;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationImplementationConstants;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfo;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.MethodCallsResult;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.UnsupportedDIOperationException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Front for the dynamic instrumentation service. Calls are forwarded to a
 * delegate supplied by an agent extension, which is initialized the first
 * time it is needed.
 */

public class ADynamicInstrumentationService implements IDynamicInstrumentationService {
	
	private static final String kModulename = "ADynamicInstrumentationService";
	/**
	 * Agent property read by isEnabled on every call, with false as the default when it is absent.
	 * A disabled property keeps the status code at -1 or 0 even when the delegate is initialized.
	 */
	private static final String kRemoteAgentDynamicInstrumentationEnabledKey = "introscope.agent.remoteagentdynamicinstrumentation.enabled";
	private IAgent fAgent;
	
	private Module kModule = new Module(kModulename);
	
	/**
	 *  A reference to an object that implements the actual service methods in
	 *  an agent-extension module.
	 */
	private IDynamicInstrumentationDelegate fServiceDelegate;
	/**
	 * Performs single-class, class-tree and group redefinitions, and is also handed to the
	 * delegate's initialize call.
	 */
	private IDynamicInstrumentationTransformer fTransformer;	
	private IModuleFeedbackChannel fLog;
	/**
	 * Set only by checkInitialized, from the delegate's initialize return value. It is never reset
	 * to false, so setNotInitialized stops the service through fCanRun instead.
	 */
	private boolean isInitialized = false;
	
	
	/**
	 * Set by checkBusy(true) when a group directive starts, and cleared by unBusy from the group
	 * redefinition callback or from an error path in setGroupDirective.
	 */
	private boolean fIsBusy = false;
	
	/**
	 * Starts true and is set false only by setNotInitialized. After that, checkInitialized returns
	 * false for good.
	 */
	private boolean fCanRun = true;
	/**
	 * Cached status code returned when getDynamicInstrumentationStatusCode is called with
	 * testRunning false. It is -1 when not ready, -2 after a reset while ready, 0 after shutdown,
	 * and otherwise the delegate's code, possibly with the busy flag bit OR'd in.
	 */
	private int fDIStatus = -1;
	/**
	 * One-shot flag: busy transitions, setNotInitialized and forceBroadcast set it, and the next
	 * isForcedBroadcast call returns it and clears it.
	 */
	private boolean fForceBroadcast;
	private String fDatabaseName;
	private IDeepInheritanceHelper fDeepInheritanceHelper;
	
	/**
	 * Synchronized, so at most one thread runs the delegate's initialize at a time. A failed
	 * initialize is retried on each later call until it returns true. The first success resets the
	 * status to -2, or to -1 when the property is disabled.
	 */
	private synchronized boolean checkInitialized(){
		if (fServiceDelegate == null || !fCanRun)
		{
			return false;
		}
		if (!isInitialized)
		{
			isInitialized = fServiceDelegate.initialize(fTransformer);
			if (isInitialized)
			{
				resetStatus();
			}
		}
		return isInitialized;
	}
	
	/**
	 * Synchronized test-and-set: it returns the flag as it was before the call. With toggleBusy
	 * true it also sets the flag, requests a broadcast and resets the status. For example, the
	 * first caller gets false and becomes the owner, and a second caller gets true.
	 */
	private synchronized boolean checkBusy(boolean toggleBusy){
		boolean result = fIsBusy;
		if (toggleBusy){
			fLog.trace(kModule, "Setting status busy");
			fIsBusy = true;
			fForceBroadcast = true;
			resetStatus();
		}
		return result;
	}
	
	/**
	 * Releases the flag taken by checkBusy(true). It also requests a broadcast so listeners see
	 * the busy bit disappear.
	 */
	private synchronized void unBusy(){
		fLog.info(kModule, "Setting status unbusy");
		fIsBusy = false;
		fForceBroadcast = true;
		resetStatus();
	}
	
	/**
	 * No delegate is given here; until addServiceDelegate is called, every gated operation returns
	 * a not-available result.
	 */
	public ADynamicInstrumentationService(IAgent agent, IDynamicInstrumentationTransformer transformer, IModuleFeedbackChannel log) {
		fAgent = agent;
		fTransformer = transformer;
		fLog = log;
	}
	
	public DynamicInstrumentationResult getMethodCalls(final String metric) {
		if (checkInitialized())
		{
			return fServiceDelegate.getMethodCalls(metric);
		}
		return getNotAvailableDynamicInstrumentationResult();
	}
	
	/**
	 * Returns this instance itself.
	 */
	public IDynamicInstrumentationService getDynamicInstrumentationService(){
		return this;
	}
	
	public DynamicDirectivesResult getDynamicDirectiveCollection(){
		if (checkInitialized())
		{
			return fServiceDelegate.getDynamicDirectiveCollection();
		}
		return getNotAvailableDynamicDirectivesResult();
	}
	
	public DynamicDirectivesResult getDynamicDirectiveCollectionByLabel(String label){
		if (checkInitialized())
		{
			return fServiceDelegate.getDynamicDirectiveCollectionByLabel(label);
		}
		return getNotAvailableDynamicDirectivesResult();
	}
	
	/**
	 * The parameter is handed to the delegate as the directive identifier; nothing is redefined.
	 */
	public DynamicDirectivesResult getDynamicDirectiveById(int lineNumber){
		if (checkInitialized())
		{
			return fServiceDelegate.getDynamicDirectiveById(lineNumber);
		}
		return getNotAvailableDynamicDirectivesResult();
	}

	/**
	 * Builds a fresh result on each call, so callers may change it without affecting other calls.
	 */
	private DynamicDirectivesResult getNotAvailableDynamicDirectivesResult() {
		DynamicDirectivesResult result = new DynamicDirectivesResult();
		result.setStatus(DynamicInstrumentationResult.kServiceNotAvailable);
		result.setVerboseCause(kDefaultVerboseCause);
		return result;
	}

	/**
	 * Verbose cause shared by all not-available builders in this class.
	 */
	private static final String kDefaultVerboseCause = "Dynamic instrumentation extension is not loaded in agent";
	/**
	 * Only the delegate's record changes here; no class is redefined.
	 */
	public DynamicDirectivesResult setDynamicDirectiveStatus(int lineNumber, int status) {
		if (checkInitialized())
		{
			return fServiceDelegate.setDynamicDirectiveStatus(lineNumber, status);
		}
		return getNotAvailableDynamicDirectivesResult();
	}

	public InstrumentationInfoResult getInstrumentationInfo(IClassName pattern, IMethodName methodPattern, boolean inactiveOne) {
		if (checkInitialized())
		{
			return fServiceDelegate.getInstrumentationInfo(pattern, methodPattern, inactiveOne);
		}
		return getNotAvailableInstrumentationInfoResult();
	}

	public InstrumentationInfoResult getInstrumentationInfo(boolean inactiveOnes) {
		if (checkInitialized())
		{
			return fServiceDelegate.getInstrumentationInfo(inactiveOnes);
		}
		return getNotAvailableInstrumentationInfoResult();
	}
	
	public InstrumentationInfoResult getInstrumentationInfoByGroup(String groupName, boolean inactiveOnes) {
		if (checkInitialized()){
			return fServiceDelegate.getInstrumentationInfoByGroup(groupName, inactiveOnes);
		}
		return getNotAvailableInstrumentationInfoResult();
	}
	
	
	public InstrumentationInfoResult getInstrumentationInfoByLabel(String label, boolean inactiveOnes) {
		if (checkInitialized()){
			return fServiceDelegate.getInstrumentationInfoByLabel(label, inactiveOnes);
		}
		return getNotAvailableInstrumentationInfoResult();
	}

	/**
	 * afterClassRelatives selects redefineClassTree, which covers the class and its relatives,
	 * instead of redefineClass for the one class. The boolean is logged and returned, and redefine
	 * treats false as a failure.
	 */
	private boolean redefineClass(IClassName className,
								  IClassRedefinitionCallback callback,
			                      boolean afterClassRelatives) {
		if (afterClassRelatives)
		{
			boolean result = fTransformer.redefineClassTree(className, callback);
			fLog.info(kModule, "Dynamic instrumentation of class tree rooted on " + 
						className + 
						" done successfully: " + result );
			return result;
		}
		boolean result = fTransformer.redefineClass(className, callback);
		fLog.info(kModule, "Dynamic instrumentation of class " + 
				className + 
				" done successfully: " + result);
		return result;
	}
	
	
	/**
	 * The completion callback clears the busy flag on success and on failure alike. The
	 * transformer's return value only tells executeSetGroupDirective whether to mark the result as
	 * an error.
	 */
	private boolean redefineGroup(String groupName)
	{
		boolean result = fTransformer.redefineGroup(new IRedefinitionCallback() {
			
			public void executeOnComplete(boolean result) {
				if (result)
				{
					fLog.debug(kModule, "Dynamic instrumentation of group " + 
							groupName + 
							" done successfully" );
					
				}
				else
				{
					fLog.warn(kModule, "Could not dynamically instrumentat group " + 
							groupName);
				}

				// This runs for setGroupDirectiveWithoutBusy too, so the busy flag is cleared even
				// when that path never set it.
				unBusy();
			}
		}, groupName, fServiceDelegate);
		return result;
	}


	/**
	 * Not synchronized and does not reset isInitialized. A delegate added after a successful
	 * initialization is used without its own initialize call.
	 */
	public void addServiceDelegate(IDynamicInstrumentationDelegate service) {
		fServiceDelegate = service;
	}

	/**
	 * Forwarded only; unlike redefine, this does not trigger any redefinition afterwards.
	 */
	public DynamicInstrumentationResult cleanTransientData(IClassName name, IMethodName methodName) {
		if (checkInitialized())
		{
			return fServiceDelegate.cleanTransientData(name, methodName);
		}
		return getNotAvailableDynamicInstrumentationResult();
	}

	public DynamicInstrumentationResult cleanTransientClassData(IClassName name) {
		if (checkInitialized())
		{
			return fServiceDelegate.cleanTransientClassData(name);
		}
		return getNotAvailableDynamicInstrumentationResult();
	}
	
	/**
	 * The result's setVerboseCause returns the result itself, which allows the chained
	 * construction here.
	 */
	private DynamicInstrumentationResult getNotAvailableDynamicInstrumentationResult() {
		DynamicInstrumentationResult result = new DynamicInstrumentationResult(DynamicInstrumentationResult.kServiceNotAvailable).setVerboseCause(kDefaultVerboseCause);
		return result;
	}
	
	private MethodCallsResult getNotAvailableMethodCallsResult(){
		MethodCallsResult result = new MethodCallsResult(DynamicInstrumentationResult.kServiceNotAvailable);
		result.setVerboseCause(kDefaultVerboseCause);
		return result;
	}

	/**
	 * Returns kOperationNotAvailable whether or not a delegate exists, without consulting it.
	 */
	public DynamicInstrumentationResult getAvailableTracers(IClassName className, IMethodName methodName) {
		return new DynamicInstrumentationResult(DynamicInstrumentationResult.kOperationNotAvailable);
	}

	public DynamicInstrumentationResult isActive() {
		if (checkInitialized())
		{
			return fServiceDelegate.isActive();
		}
		return getNotAvailableDynamicInstrumentationResult();
	}

	public MethodCallsResult getMethodCalls(IClassName classname, IMethodName methodName) {
		if (checkInitialized())
		{
			return fServiceDelegate.getMethodCalls(classname, methodName);
		}
		return getNotAvailableMethodCallsResult();
	}

	/**
	 * Same as the labelled overload, but uses the fixed temporary label string from
	 * getTemporaryLabel.
	 */
	public InstrumentationInfoResult addInstrumentation(IClassName className, IMethodName methodName,
			String aDispatcher, String tracerType, String groupName, int state,
			int instrumentationType, IClassName parentClassName, IMethodName parentMethodName) {
		return addInstrumentation(className, methodName, getTemporaryLabel(),  
				aDispatcher, tracerType, groupName, state, instrumentationType, parentClassName, parentMethodName);
	}

	private String getTemporaryLabel() {
		return "@Temporary Label Prefix@";
	}

	/**
	 * The delegate records the directive first. If that succeeds, conditional types redefine the
	 * parent (calling) class to place an anchor. If that also succeeds, the target class is
	 * redefined, as a whole tree for the inherit types. Every failure is written into the returned
	 * result rather than thrown.
	 */
	public InstrumentationInfoResult addInstrumentation(IClassName className, IMethodName methodName,
			String label, String aDispatcher, String tracerType, String groupName, int state,
			int instrumentationType, IClassName parentClassName, IMethodName parentMethodName) {
		if (checkInitialized())
		{
			final InstrumentationInfoResult result = fServiceDelegate.addInstrumentation(className, methodName, label, aDispatcher, 
					tracerType, groupName, state, instrumentationType, parentClassName, parentMethodName);
			fLog.debug(kModule, "Adding dynamic instrumentation " + 
						aDispatcher + 
						" in class " + 
						className + " and method " + methodName);
			// if could not add due to problems adding the directive,
			// then there is nothing left to do. 
			if (!result.isError())
			{
				// True for the two inherit types. For example,
				// kTracerConditionalInheritDirectiveType gives true here and also enters the
				// conditional branch below.
				boolean afterClassRelatives = instrumentationType == IDynamicInstrumentationImplementationConstants.kTracerInheritDirectiveType
				||
				instrumentationType == IDynamicInstrumentationImplementationConstants.kTracerConditionalInheritDirectiveType;
				
				if ( instrumentationType == IDynamicInstrumentationImplementationConstants.kTracerConditionalInheritDirectiveType
					 ||
					 instrumentationType == IDynamicInstrumentationImplementationConstants.kTracerConditionalDirectiveType)
				{
					// put a conditional anchor point in the calling method
					
					IClassRedefinitionCallback callbackOnCallingClassRedefinition = new IClassRedefinitionCallback() {
						
						// The delegate receives the redefined class and its original bytes.
						public void executeOnRedefinition(Class redefinedClass, ByteArrayInputStream originalClassData) {
							fServiceDelegate.executeOnRedefinition(redefinedClass, originalClassData);
							fLog.debug(kModule, "Added conditional anchor in class " + 
									parentClassName + " and method " + parentMethodName);
						}
						
						
						public void executeOnUnsupportedOperation(
								UnsupportedDIOperationException e, Class candidate,
								ByteArrayInputStream originalClassData) {
							// log and mark the result as not instrumentable
							
							fLog.debug(kModule, "Unable to added conditional anchor in class " +
									parentClassName + " and method " +
									parentMethodName);
							// redefine keeps this status instead of overwriting it with
							// kUnableToRedefineClassStatus, so callers can tell an unsupported
							// redefinition from a generic failure.
							result.setStatus(DynamicInstrumentationResult.kUnsupportedClassRedefinition);
							result.setException(e);
						}
					};
					
					// Only the parent class is redefined, never its tree. The directive
					// deactivated on failure is taken from the result's first info.
					redefine(parentClassName, parentMethodName, result, 
							 callbackOnCallingClassRedefinition, false);
				}
				// if could not add the conditional anchor,
				// then there is nothing left to do. 
				if (!result.isError()){
					
					IClassRedefinitionCallback callback = new IClassRedefinitionCallback() {
						
						public void executeOnRedefinition(Class redefinedClass, ByteArrayInputStream originalClassData) {
							fServiceDelegate.executeOnRedefinition(redefinedClass, originalClassData);
							// A different class name means a relative reached during tree
							// redefinition. For example, an inherit directive on base A that
							// redefines subclass B adds an implicit directive for B with the same
							// method, label and tracer.
							if (!redefinedClass.getName().equals(className.getReflectionFriendlyQualifiedNameString()))
							{
								try {
									// also eventually realize the dispatching instrumentation 
									// point onto all subclasses that already exist.
									IClassName redefinedClassName = ClassName.getClassName(redefinedClass.getName());
									fServiceDelegate.addInstrumentation(redefinedClassName, methodName, label, 
											aDispatcher, tracerType, groupName, state, IDynamicInstrumentationImplementationConstants.kTracerImplicitDirectiveType, 
											parentClassName, parentMethodName);
									fLog.debug(kModule, "Added implicit dynamic instrumentation " + 
											aDispatcher + 
											" in class " + 
											className + " and method " + methodName);									
									
								} catch (InvalidClassNameException e) {
									// Should never happen
								}
							}
						}
						
						
						public void executeOnUnsupportedOperation(
								UnsupportedDIOperationException e, Class candidate,
								ByteArrayInputStream originalClassData) {
							// mark the result as not instrumentable
							
							result.setStatus(DynamicInstrumentationResult.kUnsupportedClassRedefinition);
							result.setException(e);
						}
					};
					// also eventually realize the dispatching instrumentation 
					// point onto all subclasses that already exist.
					redefine(className, methodName, result,  
							callback, afterClassRelatives);
				}
			}
			// Runs on both the success path and the error path, so the cached status always
			// reflects the current readiness.
			resetStatus();
			return result;
		}
		// Reached only when checkInitialized fails; the delegate is not consulted.
		return getNotAvailableInstrumentationInfoResult();
	}

	private InstrumentationInfoResult getNotAvailableInstrumentationInfoResult() {
		InstrumentationInfoResult result = new InstrumentationInfoResult(DynamicInstrumentationResult.kServiceNotAvailable);
		result.setVerboseCause(kDefaultVerboseCause);
		return result;
	}
	
	/**
	 * Sets -1 when the service cannot run, is not initialized or the property is disabled, and -2
	 * otherwise. isEnabled is read fresh on each call.
	 */
	private void resetStatus() {
		if (!fCanRun || !isInitialized || !isEnabled())
		{
			fLog.trace(kModule, "resetting status to -1");
			fDIStatus = -1;
		}
		else
		{
			fLog.trace(kModule, "resetting status to -2");
			fDIStatus = -2;
		}
	}

	/**
	 * The delegate removes the directive, then the class is redefined with the callback below. The
	 * whole class tree is redefined only when deletePermanentInstrumentation is true. If the
	 * delegate's result is already an error, redefine does nothing.
	 */
	public InstrumentationInfoResult removeInstrumentation(IClassName currentClassName,
			IMethodName methodName, String directive, String tracerType, String group,
			boolean deletePermanentInstrumentation) {
		if (checkInitialized())
		{
			final InstrumentationInfoResult result = 
				fServiceDelegate.removeInstrumentation(currentClassName, methodName, directive, tracerType, group, deletePermanentInstrumentation);
			fLog.debug(kModule, "Removed dynamic instrumentation " + 
					directive + 
					" in class " + 
					currentClassName + " and method " + methodName);

		
			// Both callback paths run the same cleanup, so even an unsupported redefinition of a
			// candidate class removes its relatives' instrumentation and clears permanent marks.
			IClassRedefinitionCallback callback = new IClassRedefinitionCallback() {
				
				public void executeOnRedefinition(Class redefinedClass, ByteArrayInputStream originalClassData) {
					redefineAndCleanup(currentClassName, methodName, directive, tracerType,
									group, deletePermanentInstrumentation, result,
									redefinedClass, originalClassData);
				}
				
				
				public void executeOnUnsupportedOperation(
						UnsupportedDIOperationException e, Class candidate,
						ByteArrayInputStream originalClassData) {
					redefineAndCleanup(currentClassName, methodName, directive, tracerType,
							group, deletePermanentInstrumentation, result,
							candidate, originalClassData);
				}
				private void redefineAndCleanup(IClassName currentClassName,
						IMethodName methodName, String directive,
						String tracerType, String group,
						boolean deletePermanentInstrumentation,
						InstrumentationInfoResult result, Class redefinedClass,
						ByteArrayInputStream originalClassData) {
					fServiceDelegate.executeOnRedefinition(redefinedClass, originalClassData);
					try {
						// also eventually remove the dispatching instrumentation 
						// point onto all subclasses that already exist.
						
						IClassName redefinedClassName = ClassName.getClassName(redefinedClass.getName());
						// Relatives of the target class, met during tree redefinition, get their
						// own removal call with the same directive and tracer.
						if (!redefinedClass.getName().equals(currentClassName.getReflectionFriendlyQualifiedNameString()))
						{		
							fServiceDelegate.removeInstrumentation(redefinedClassName, methodName, directive, 
							tracerType, group, deletePermanentInstrumentation);
							fLog.debug(kModule, "Removed dynamic instrumentation " + 
									directive + 
									" in class " + 
									currentClassName + " and method " + methodName);
						}
						// mark the permanent infos of this directive and class
						// as no longer permanent
						Map instrumentationInfos = result.getIntrumentationInfo();
						// The result's info map is keyed by group name, and each value is a list
						// of InstrumentationInfo. An unknown group gives null, and the loop is
						// skipped.
						List infosForGroup = (List) instrumentationInfos.get(group);
						
						if (infosForGroup != null)
						{
							Iterator i = infosForGroup.iterator();
							while(i.hasNext())
							{
								InstrumentationInfo info = (InstrumentationInfo) i.next();
								// An info matches when its class, method name with signature,
								// resource (the directive) and tracer type all match and it is
								// still permanent. Only those entries are changed.
								if (info.getClassName().equals(redefinedClassName.getContainerAndPackageAndNameString())
									&& info.getMethodName().equals(methodName.getNameAndSignatureString())
									&& info.getResourceName().equals(directive)
									&& info.getTracerType().equals(tracerType)
									&& info.isPermanent())
								{
									fLog.debug("Marking instrumentation for class " + info.getClassName() +
											" and method " + info.getMethodName() +
											" and resource " + info.getResourceName() +
											" not permanent");
									
									// Changes the info object held in the returned result, so the
									// caller sees the entry as no longer permanent.
									info.setPermanent(false);
								}
							}
						}
					} catch (InvalidClassNameException e) {
						// can never happen
					}
				}
			};
			// serve as the removal callback here as well.
			redefine(currentClassName, methodName, result,  
					callback, deletePermanentInstrumentation);
			resetStatus();
			return result;
		}
		return getNotAvailableInstrumentationInfoResult();
	}

	/**
	 * Uses the first info of the result to find the directive to deactivate on failure. Any
	 * exception, such as an empty or missing list, leaves info null, and then no directive is
	 * deactivated.
	 */
	private void redefine(IClassName className, IMethodName methodName,
			final InstrumentationInfoResult result, IClassRedefinitionCallback callback, boolean redefineTree) {
		InstrumentationInfo info = null;
		try
		{
			info= (InstrumentationInfo) result.getInstrumentationInfos().get(0);
		}
		catch( Exception e) { /* info remains null */ }
		redefine(className, methodName, result, info, callback, redefineTree);
	}

	/**
	 * Does nothing when the result already holds an error. Otherwise it cleans transient data for
	 * the class and method before redefining. A cleanup error is copied into the result with
	 * importAll, and the redefinition is skipped.
	 */
	private void redefine(IClassName className, IMethodName methodName,
			final InstrumentationInfoResult result,
			InstrumentationInfo info,
			IClassRedefinitionCallback callback,
			boolean afterClassRelatives) {
		
		DynamicInstrumentationResult resultOfCleanup = null;
		if (!result.isError()){
			resultOfCleanup = fServiceDelegate.cleanTransientData(className, methodName);
			if (!resultOfCleanup.isError()) {

				if (!redefineClass(className, callback, afterClassRelatives))
				{
					// A status already set by a callback's unsupported-operation path is kept. Any
					// other status becomes kUnableToRedefineClassStatus.
					int status = result.getStatus();
					if (status != DynamicInstrumentationResult.kUnsupportedClassRedefinition)
					{
						result.setStatus(DynamicInstrumentationResult.kUnableToRedefineClassStatus);
					}
					if (info != null)
					{
						try {
							// getLineNumber may throw for infos that do not come from a directive;
							// the catch below ignores that.
							int lineNumber = info.getLineNumber();
							fServiceDelegate.setDynamicDirectiveInactive(lineNumber);
						} catch (Exception e) {
							// this may be an info that does not come from a directive.
							// which is the case for the call to set all siblings as implicit fan outs.
							// in that case nothing needs to be done, because nothing was done 
							// in terms of creating a directive.
						}
					}
				}
			}
			else {
				result.importAll(resultOfCleanup);
			}
		}
	}

	/**
	 * Permanently stops the service: fCanRun becomes false, the cached status becomes 0 and a
	 * broadcast is requested. isInitialized is left as it was.
	 */
	public void setNotInitialized() {
		if (fServiceDelegate != null)
		{
			fServiceDelegate.setNotInitialized();			
		}
		fCanRun = false;
		fDIStatus = 0;
		forceBroadcast();
	}

	/**
	 * With testRunning false, this returns the cached code without recomputing it. Otherwise the
	 * code is -1 when only initialization is missing, 0 when the service cannot run or is
	 * disabled, and the delegate's code when ready. It never calls checkInitialized, so it never
	 * triggers initialization.
	 */
	public int getDynamicInstrumentationStatusCode(boolean testRunning) {
		if (!testRunning)
		{
			return fDIStatus;
		}
		if (!fCanRun || !isInitialized || !isEnabled())
		{
			if (fCanRun && isEnabled())
			{
				fDIStatus = -1;
			}
			else
			{
				fDIStatus = 0;
			}
		}
		else
		{
			fDIStatus = fServiceDelegate.getDynamicInstrumentationStatusCode(testRunning);
		}
		if (checkBusy(false))
		{
			// Because -1 has every bit set, OR-ing in the busy flag leaves it at -1. For example,
			// while enabled but uninitialized and busy, the result stays -1.
			fDIStatus = fDIStatus | IDynamicInstrumentConstants.kFlagDIBusy; 
		}
		return fDIStatus;
	}

	public void setRepositoryName(String name) {
		fDatabaseName = name;
		
	}

	/**
	 * Replaces each non-word character of the stored name with an underscore. For example, "my-db
	 * 1" becomes "my_db_1".
	 */
	public String getRepositoryName() {
		return safeName(fDatabaseName);
	}

	/**
	 * The transformer produces the result and delivers it through the listener. When the service
	 * is not ready, the listener gets a not-available result directly.
	 */
	public void getDynamicInstrumentationPBD(
			IDynamicInstrumentationListener listener, String label, boolean permanentOnly) {
		if (checkInitialized())
		{
			fTransformer.getDynamicInstrumentationPBD(listener, label, permanentOnly);
		}
		else
		{
			listener.deliverResult(getNotAvailableDynamicDirectivesResult());
		}
	}

	/**
	 * Each info the delegate made permanent is resolved to class and method names and redefined,
	 * using the delegate itself as the redefinition callback. A whole tree is redefined when the
	 * info affects the class tree.
	 */
	public InstrumentationInfoResult makePermanent(String label) {
		if (checkInitialized()){
			final InstrumentationInfoResult makePermResult = fServiceDelegate.makePermanent(label);
			Iterator i = makePermResult.getInstrumentationInfos().iterator();
			while(i.hasNext())
			{
				
				InstrumentationInfo info = (InstrumentationInfo) i.next();
				IClassName classToRedefine = fServiceDelegate.getClassName(info.getClassName());
				IMethodName methodToRedefine = fServiceDelegate.getMethodName(info.getMethodName());
				
				if (classToRedefine != null && methodToRedefine != null)
				{
					// otherwise there is nothing to reinstrument
					redefine(classToRedefine, methodToRedefine, makePermResult,  fServiceDelegate,
							 info.isAffectingClassTree());	
				}
				else
				{
					// An unresolvable name becomes kInvalidName, with the class name as the
					// verbose cause.
					makePermResult.setStatus(DynamicInstrumentationResult.kInvalidName);
					makePermResult.setVerboseCause(info.getClassName());

				}
				// Stops at the first error. Later infos would be skipped anyway, because redefine
				// does nothing once the result is an error.
				if (makePermResult.isError())
				{
					break;
				}
			}
			return makePermResult;
		}		
		return getNotAvailableInstrumentationInfoResult();
	}

	/**
	 * Same flow as makePermanent, but only active infos are redefined, and nothing runs if the
	 * delegate's label assignment fails.
	 */
	public InstrumentationInfoResult assignLabel(IClassName className,
			IMethodName methodName, String label, String directive, String tracerType,
			String group) {
		if (checkInitialized()){
			final InstrumentationInfoResult assignLabelResult = fServiceDelegate.assignLabel(className, methodName, label, directive, tracerType, group);
			if (!assignLabelResult.isError())
			{
				Iterator i = assignLabelResult.getInstrumentationInfos().iterator();
				while(i.hasNext())
				{
					InstrumentationInfo info = (InstrumentationInfo) i.next();
					if (info.isActive()) { // assign label can target inactive directives;
						// they are not reinstrumented.
						IClassName classToRedefine = fServiceDelegate.getClassName(info.getClassName());
						IMethodName methodToRedefine = fServiceDelegate.getMethodName(info.getMethodName());
						if (classToRedefine != null && methodToRedefine != null)
						{
							// otherwise there is nothing to reinstrument
							redefine(classToRedefine, methodToRedefine, assignLabelResult,  fServiceDelegate, 
									 info.isAffectingClassTree());
						}
						else {
							assignLabelResult.setStatus(DynamicInstrumentationResult.kInvalidName);
							assignLabelResult.setVerboseCause(info.getClassName());
						}
						if (assignLabelResult.isError())
						{
							break;
						}						
					}
				}						
			}		
			return assignLabelResult;
		}		
		return getNotAvailableInstrumentationInfoResult();
	}

	/**
	 * Only checks that a delegate exists, without initializing it. The directive is stored by the
	 * delegate, and no class is redefined.
	 */
	public DynamicInstrumentationResult createPermanentDirective(
			IClassName className, IMethodName methodName,
			String label, String aDispatcher, String tracerType, String groupName,
			IClassName parentClassName, IMethodName parentMethodName) {
		if (fServiceDelegate != null)
		{
			return fServiceDelegate.createPermanentDirective(className, methodName, label, aDispatcher, tracerType, groupName,  parentClassName, parentMethodName);
		}
		return getNotAvailableDynamicInstrumentationResult();
	}

	/**
	 * Only checks for a delegate, without initializing it. A successful removal always redefines
	 * the whole class tree, and the status is reset only on that path.
	 */
	public InstrumentationInfoResult removeTemporaryInstrumentation(
			int lineNumber, IClassName classNameToRemove,
			IMethodName methodName) {
		if (fServiceDelegate != null)
		{
			final InstrumentationInfoResult result = fServiceDelegate.removeTemporaryInstrumentation(lineNumber, classNameToRemove, methodName);
			if (!result.isError()) {
				redefine(classNameToRemove, methodName, result, fServiceDelegate, true);
				resetStatus();
			}
			return result;
		}
		return getNotAvailableInstrumentationInfoResult();
	}

	/**
	 * Reads the property through the agent on each call, passing the agent's feedback channel and
	 * string localizer along.
	 */
	public boolean isEnabled() {
		boolean isEnabled =
			fAgent
					.IAgent_getIndexedProperties()
					.safeGetBooleanProperty(
						kRemoteAgentDynamicInstrumentationEnabledKey,
						false,
						fAgent.IAgent_getModuleFeedback(),
						fAgent.IAgent_getStringLocalizer());
		return isEnabled;
	}

	public GroupInstrumentationInfoResult getGroupsDirectives() {
		if (checkInitialized()){
			return fServiceDelegate.getGroupsDirectives();
		}		
		return getNotAvailableGroupInstrumentationInfoResult();
	}

	public GroupInstrumentationInfoResult makePermanentGroupDirectives() {
		if (checkInitialized()){
			return fServiceDelegate.makePermanentGroupDirectives();
		}		
		return getNotAvailableGroupInstrumentationInfoResult();
	}

	/**
	 * Forwards with status 0, with no initialization check, busy gate or group redefinition.
	 */
	public GroupInstrumentationInfoResult createPermanentGroupDirective(
			String groupName, boolean isOnDirective) {
		if (fServiceDelegate != null)
		{
			return fServiceDelegate.setGroupDirective(groupName, isOnDirective, 0);
		}
		return getNotAvailableGroupInstrumentationInfoResult();
	}
	
	/**
	 * Builds a fresh result on each call, like the other not-available builders.
	 */
	private GroupInstrumentationInfoResult getNotAvailableGroupInstrumentationInfoResult(){
		GroupInstrumentationInfoResult result = new GroupInstrumentationInfoResult();
		result.setStatus(DynamicInstrumentationResult.kServiceNotAvailable);
		result.setVerboseCause(kDefaultVerboseCause);
		return result;
	}

	public GroupInstrumentationInfoResult setGroupDirective(String groupName,
			boolean isOnDirective, int status) {
		// checkBusy(true) returns the previous busy flag and sets it.
		// If it was already set, another group directive is running.
		// Otherwise the flag stays set until the redefine callback
		// or an error calls unBusy.
		// Only one group directive can be executed at a given moment.
		if (checkBusy(true)){
			// checkBusy(true) has already set the broadcast flag and reset the status even on this
			// path. The busy result carries only kAgentBusy.
			final GroupInstrumentationInfoResult busyResult = new GroupInstrumentationInfoResult();
			busyResult.setStatus(DynamicInstrumentationResult.kAgentBusy);
			return busyResult;
		}
		GroupInstrumentationInfoResult result = executeSetGroupDirective(groupName, isOnDirective, status);
		if (result.isError())
		{
			// Releases the busy flag here only when an error is returned. On success the group
			// redefinition callback releases it.
			unBusy();
		}		
		return result;
	}


	/**
	 * Skips the busy gate, but the group redefinition callback still calls unBusy when it
	 * completes.
	 */
	public GroupInstrumentationInfoResult setGroupDirectiveWithoutBusy(String groupName,
			boolean isOnDirective, int status) {
		GroupInstrumentationInfoResult result = executeSetGroupDirective(groupName, isOnDirective, status);
		return result;
	}

	/**
	 * The delegate records the group directive first. Then the whole group is redefined, and a
	 * rejected redefinition becomes kUnableToRedefineClassStatus with an exception attached.
	 */
	private GroupInstrumentationInfoResult executeSetGroupDirective(String groupName,
			boolean isOnDirective, int status) {
		GroupInstrumentationInfoResult result = null;
		if (checkInitialized()){
			result = fServiceDelegate.setGroupDirective(groupName, isOnDirective, status);
			if (!result.isError())
			{	
				if (!redefineGroup(groupName))
				{
					result.setException(new Exception("Could not reinstrument group"));
					result.setStatus(DynamicInstrumentationResult.kUnableToRedefineClassStatus);
				}
			}		
		}
		else
		{
			result = getNotAvailableGroupInstrumentationInfoResult();
		}
		return result;
	}
	
	/**
	 * Synchronized read-and-clear, so each requested broadcast is reported to exactly one caller.
	 */
	public synchronized boolean isForcedBroadcast(){
		
		fLog.trace(kModule, "Reading forceBroadcast");
		
		if (fForceBroadcast) {
			fForceBroadcast = false;
			fLog.trace(kModule, "Reading forceBroadcast: true; setting forceBroadcast to false");
			return true;
		}
		
		fLog.trace(kModule, "Reading forceBroadcast: false");
		return false;
	}
	
	/**
	 * Only sets the flag; the next isForcedBroadcast call reads it and clears it.
	 */
	public void forceBroadcast(){
		fLog.trace(kModule, "setting forceBroadcast to true");
		
		fForceBroadcast = true;
	}
	
	/**
	 * Reads the field rather than its parameter, so the value passed in has no effect on the
	 * result.
	 */
	private String safeName(String databaseName) {
		String result = fDatabaseName;
		result = result.replaceAll("\\W", "_").replaceAll(" ", "_");
		return result;
	}

	
	/**
	 * Returns whatever setDeepInheritanceHelper last stored, or null if it was never called.
	 */
	public IDeepInheritanceHelper getDeepInheritanceHelper() {
		return fDeepInheritanceHelper;
	}

	public void setDeepInheritanceHelper(IDeepInheritanceHelper helper) {
		fDeepInheritanceHelper = helper;
		
	}
	
	

}
