/*
 * Declares the request/response contract for dynamic instrumentation on an agent: each call
 * returns a result object carrying a status, and any call may throw ConnectionException. The
 * operations cover adding and removing instrumentation, labelling and group control, exporting
 * directives, browsing packages, classes, methods and method calls, and querying instrumentation
 * info. Overloads of one operation differ only in how many identifying strings they take, from the
 * class alone up to method name, signature, signature types and return type.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

public interface IAgentDynamicInstrumentationService  extends com.dorratra.isengard.messageprimitives.service.IMessageService
{
	/**
	 * Returns the base result type rather than a subclass, so callers read its status code and
	 * isError.
	 */
	public DynamicInstrumentationResult getDynamicInstrumentationStatus() throws com.dorratra.isengard.messageprimitives.ConnectionException;
	//InstrumentationInfo
	public InstrumentationInfoResult addInstrumentation(String command, String assembly, String className) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	/**
	 * Narrows the class-level add to one method by adding its name and signature; the next two
	 * overloads add signatureTypes and then returnType.
	 */
	public InstrumentationInfoResult addInstrumentation(String command, String assembly, String className, String methodName, String methodSignature) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	public InstrumentationInfoResult addInstrumentation(String command, String assembly, String className, String methodName, String methodSignature, String signatureTypes) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	public InstrumentationInfoResult addInstrumentation(String command, String assembly, String className, String methodName, String methodSignature, String signatureTypes, String returnType) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	/**
	 * The temporary variants match the four addInstrumentation overloads argument for argument.
	 */
	public InstrumentationInfoResult addTemporaryInstrumentation(String command, String assembly, String className) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	public InstrumentationInfoResult addTemporaryInstrumentation(String command, String assembly, String className, String methodName, String methodSignature) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	public InstrumentationInfoResult addTemporaryInstrumentation(String command, String assembly, String className, String methodName, String methodSignature, String signatureTypes) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	public InstrumentationInfoResult addTemporaryInstrumentation(String command, String assembly, String className, String methodName, String methodSignature, String signatureTypes, String returnType) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	/**
	 * The permanent variants start at method level; there is no class-only overload.
	 */
	public InstrumentationInfoResult addPermanentInstrumentation(String command, String assembly, String className, String methodName, String methodSignature) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	public InstrumentationInfoResult addPermanentInstrumentation(String command, String assembly, String className, String methodName, String methodSignature, String signatureTypes) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	public InstrumentationInfoResult addPermanentInstrumentation(String command, String assembly, String className, String methodName, String methodSignature, String signatureTypes, String returnType) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	/**
	 * Removal either repeats the identifying strings used for adding or names a single handle.
	 */
	public InstrumentationInfoResult removeInstrumentation(String command, String assembly, String className, String methodName, String methodSignature) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	public InstrumentationInfoResult removeInstrumentation(String handle) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	/**
	 * The enabled flag is a Boolean object, so a null argument can reach implementations.
	 */
	public GroupInstrumentationInfoResult setGroupEnabledStatus(String groupName, Boolean isEnabled) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	/**
	 * Both export forms return DynamicDirectivesResult, the same type that
	 * GroupInstrumentationInfoResult accepts as a constructor argument.
	 */
	public DynamicDirectivesResult exportInstrumentation() throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	public DynamicDirectivesResult exportInstrumentation(String label) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	/**
	 * Identifies the target with the same six strings as the six-string addInstrumentation
	 * overload.
	 */
	public InstrumentationInfoResult assignLabel(String command, String assembly, String className, String methodName, String methodSignature, String signatureTypes) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	/**
	 * saveGroups and getGroups return GroupInstrumentationInfoResult, whose map is keyed by group
	 * name.
	 */
	public GroupInstrumentationInfoResult saveGroups() throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	/**
	 * makePermanent takes only a label, with no class or method strings.
	 */
	public InstrumentationInfoResult makePermanent(String label) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	//DMListners
	public DynamicInstrumentationResult getPackagesOrAssemblies() throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	public DynamicInstrumentationResult getClasses(String assemblyName) throws com.dorratra.isengard.messageprimitives.ConnectionException;
		
	public DynamicInstrumentationResult getMethods(String classSig)  throws com.dorratra.isengard.messageprimitives.ConnectionException;

	/**
	 * Method calls can be looked up by class and method signature or by a single destination name;
	 * both forms return MethodCallsResult.
	 */
	public MethodCallsResult getMethodCalls(String classSig, String methodSig) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	public MethodCallsResult getMethodCalls(String destMBeanName)  throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	//DMProvider
	public InstrumentationInfoResult getInstrumentationInfo(String assembly, String className) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	/**
	 * The info queries narrow from no filter, to one assembly, to one class within an assembly.
	 */
	public InstrumentationInfoResult getInstrumentationInfo(String assembly) throws com.dorratra.isengard.messageprimitives.ConnectionException;
			
	public InstrumentationInfoResult getInstrumentationInfo() throws com.dorratra.isengard.messageprimitives.ConnectionException;

	/**
	 * The label info queries return the same InstrumentationInfoResult type as the plain info
	 * queries.
	 */
	public InstrumentationInfoResult getLabelInstrumentationInfo() throws com.dorratra.isengard.messageprimitives.ConnectionException;
	
	public InstrumentationInfoResult getLabelInstrumentationInfo(String label) throws com.dorratra.isengard.messageprimitives.ConnectionException;
	//DMGroupInstrumentation
	public DynamicInstrumentationResult getAvailableTracerTypes(String assembly, String className) throws com.dorratra.isengard.messageprimitives.ConnectionException;

	public GroupInstrumentationInfoResult getGroups() throws com.dorratra.isengard.messageprimitives.ConnectionException;		
}
