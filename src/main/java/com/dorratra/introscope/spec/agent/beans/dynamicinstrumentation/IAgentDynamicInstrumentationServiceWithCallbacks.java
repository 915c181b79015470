/*
 * Declares the callback-based counterpart of IAgentDynamicInstrumentationService: each operation
 * takes a notification object as its first argument, returns a Callback instead of a result, and
 * may still throw ConnectionException. The notification type follows the result type of the
 * matching synchronous call: DynamicInstrumentationNotification for base-result calls,
 * InstrumentationInfoNotification for instrumentation-info calls,
 * GroupInstrumentationInfoNotification for group calls, DynamicDirectivesNotification for export
 * and MethodCallsNotification for method calls. The string arguments match the synchronous
 * overloads, with a few additions that take a List, a Map or an extra label.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

public interface IAgentDynamicInstrumentationServiceWithCallbacks  extends com.dorratra.isengard.messageprimitives.service.IMessageService
{
	/**
	 * The notification parameter, spelled notificaton throughout, is the only input here; the
	 * returned Callback is the same type that DynamicInstrumentationResult holds in its fCallback
	 * field.
	 */
	public com.dorratra.isengard.messageprimitives.callback.Callback getDynamicInstrumentationStatus(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicInstrumentationNotification notificaton) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	//InstrumentationInfo
	public com.dorratra.isengard.messageprimitives.callback.Callback addInstrumentation(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification notificaton, String command, String assembly, String className) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	/**
	 * As in the synchronous interface, the four addInstrumentation overloads add name and
	 * signature, then signatureTypes, then returnType after the leading notification.
	 */
	public com.dorratra.isengard.messageprimitives.callback.Callback addInstrumentation(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification notificaton, String command, String assembly, String className, String methodName, String methodSignature) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	public com.dorratra.isengard.messageprimitives.callback.Callback addInstrumentation(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification notificaton, String command, String assembly, String className, String methodName, String methodSignature, String signatureTypes) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	public com.dorratra.isengard.messageprimitives.callback.Callback addInstrumentation(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification notificaton, String command, String assembly, String className, String methodName, String methodSignature, String signatureTypes, String returnType) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	/**
	 * The temporary adds repeat the addInstrumentation overloads with the same
	 * InstrumentationInfoNotification type.
	 */
	public com.dorratra.isengard.messageprimitives.callback.Callback addTemporaryInstrumentation(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification notificaton, String command, String assembly, String className) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	public com.dorratra.isengard.messageprimitives.callback.Callback addTemporaryInstrumentation(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification notificaton, String command, String assembly, String className, String methodName, String methodSignature) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	public com.dorratra.isengard.messageprimitives.callback.Callback addTemporaryInstrumentation(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification notificaton, String command, String assembly, String className, String methodName, String methodSignature, String signatureTypes) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	public com.dorratra.isengard.messageprimitives.callback.Callback addTemporaryInstrumentation(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification notificaton, String command, String assembly, String className, String methodName, String methodSignature, String signatureTypes, String returnType) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	/**
	 * The permanent adds start at method level, with no class-only form, as in the synchronous
	 * interface.
	 */
	public com.dorratra.isengard.messageprimitives.callback.Callback addPermanentInstrumentation(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification notificaton, String command, String assembly, String className, String methodName, String methodSignature) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	public com.dorratra.isengard.messageprimitives.callback.Callback addPermanentInstrumentation(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification notificaton, String command, String assembly, String className, String methodName, String methodSignature, String signatureTypes) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	/**
	 * Unlike the widest synchronous overload, this one takes a trailing label after returnType.
	 */
	public com.dorratra.isengard.messageprimitives.callback.Callback addPermanentInstrumentation(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification notificaton, String command, String assembly, String className, String methodName, String methodSignature, String signatureTypes, String returnType, String label) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	/**
	 * Removal by identifying strings matches the synchronous form apart from the leading
	 * notification.
	 */
	public com.dorratra.isengard.messageprimitives.callback.Callback removeInstrumentation(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification notificaton, String command, String assembly, String className, String methodName, String methodSignature) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	/**
	 * Removal by handle matches removeInstrumentation(String handle) of the synchronous interface.
	 */
	public com.dorratra.isengard.messageprimitives.callback.Callback removeInstrumentation(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification notificaton, String handle) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	/**
	 * A batch form with a raw List that the synchronous interface lacks; this signature does not
	 * fix the element type.
	 */
	public com.dorratra.isengard.messageprimitives.callback.Callback removeInstrumentation(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification notificaton, java.util.List infosForRemoval) throws com.dorratra.isengard.messageprimitives.ConnectionException;
		
	/**
	 * The single-group form matches the synchronous call and takes the enabled flag as a Boolean
	 * object, so null can be passed.
	 */
	public com.dorratra.isengard.messageprimitives.callback.Callback setGroupEnabledStatus(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.GroupInstrumentationInfoNotification notificaton, String groupName, Boolean isEnabled) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	/**
	 * A batch form with a raw Map that has no synchronous counterpart; this signature does not fix
	 * the key or value types.
	 */
	public com.dorratra.isengard.messageprimitives.callback.Callback setGroupEnabledStatus(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.GroupInstrumentationInfoNotification notificaton, java.util.Map args) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	/**
	 * Export has three forms here: no filter, a single string and a raw List, all reporting
	 * through DynamicDirectivesNotification.
	 */
	public com.dorratra.isengard.messageprimitives.callback.Callback exportInstrumentation(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicDirectivesNotification notificaton) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	/**
	 * The string is named handle here, where the synchronous export calls it label.
	 */
	public com.dorratra.isengard.messageprimitives.callback.Callback exportInstrumentation(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicDirectivesNotification notificaton, String handle)	throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	/**
	 * List-based export has no synchronous counterpart.
	 */
	public com.dorratra.isengard.messageprimitives.callback.Callback exportInstrumentation(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicDirectivesNotification notificaton, java.util.List infosForExport)	throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	/**
	 * Uses the same six identifying strings as the synchronous assignLabel.
	 */
	public com.dorratra.isengard.messageprimitives.callback.Callback assignLabel(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification notificaton, String command, String assembly, String className, String methodName, String methodSignature, String signatureTypes) 	throws com.dorratra.isengard.messageprimitives.ConnectionException;

	/**
	 * Group saving uses the group notification type, matching the GroupInstrumentationInfoResult
	 * of the synchronous call.
	 */
	public com.dorratra.isengard.messageprimitives.callback.Callback saveGroups(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.GroupInstrumentationInfoNotification notificaton) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	/**
	 * makePermanent takes only a label after the notification.
	 */
	public com.dorratra.isengard.messageprimitives.callback.Callback makePermanent(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification notificaton, String label) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	//DMListners
	public com.dorratra.isengard.messageprimitives.callback.Callback getPackagesOrAssemblies(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicInstrumentationNotification notificaton) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	/**
	 * The browsing calls use DynamicInstrumentationNotification, matching the base result type
	 * that the synchronous browsing calls return.
	 */
	public com.dorratra.isengard.messageprimitives.callback.Callback getClasses(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicInstrumentationNotification notificaton, String assemblyName) throws com.dorratra.isengard.messageprimitives.ConnectionException;
		
	public com.dorratra.isengard.messageprimitives.callback.Callback getMethods(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicInstrumentationNotification notificaton, String classSig)  throws com.dorratra.isengard.messageprimitives.ConnectionException;

	/**
	 * Both method-call lookups use MethodCallsNotification, one by class and method signature and
	 * one by destination name.
	 */
	public com.dorratra.isengard.messageprimitives.callback.Callback getMethodCalls(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.MethodCallsNotification notificaton, String classSig, String methodSig) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	public com.dorratra.isengard.messageprimitives.callback.Callback getMethodCalls(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.MethodCallsNotification notificaton, String destMBeanName)  throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	//DMProvider
	public com.dorratra.isengard.messageprimitives.callback.Callback getInstrumentationInfo(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification notificaton, String assembly, String className) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	/**
	 * The info queries narrow from no filter, to an assembly, to an assembly and class; all use
	 * InstrumentationInfoNotification.
	 */
	public com.dorratra.isengard.messageprimitives.callback.Callback getInstrumentationInfo(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification notificaton, String assembly) throws com.dorratra.isengard.messageprimitives.ConnectionException;
			
	public com.dorratra.isengard.messageprimitives.callback.Callback getInstrumentationInfo(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification notificaton) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	/**
	 * The label queries reuse InstrumentationInfoNotification, just as the synchronous forms reuse
	 * InstrumentationInfoResult.
	 */
	public com.dorratra.isengard.messageprimitives.callback.Callback getLabelInstrumentationInfo(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification notificaton) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	public com.dorratra.isengard.messageprimitives.callback.Callback getLabelInstrumentationInfo(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.InstrumentationInfoNotification notificaton, String label) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	//DMGroupInstrumentation
	public com.dorratra.isengard.messageprimitives.callback.Callback getAvailableTracerTypes(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicInstrumentationNotification notificaton, String assembly, String className) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	/**
	 * getGroups shares the group notification type with saveGroups and both setGroupEnabledStatus
	 * forms.
	 */
	public com.dorratra.isengard.messageprimitives.callback.Callback getGroups(com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.GroupInstrumentationInfoNotification notificaton) throws com.dorratra.isengard.messageprimitives.ConnectionException;		

}
