/*
 * Declares the agent's central service surface, with accessors for the administrators, factories,
 * heartbeats and configuration objects that other agent code reaches through one instance. It also
 * declares entry points for loading tracers, rewriting class and method bytecode, reporting events
 * and errors, and registering listeners. It extends agent.main.IAgent, so an implementation must
 * meet that contract as well. The interface holds no state of its own, so any order of calls or
 * data shared between these members is decided by the implementation.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureAdministrator;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.enterprise.IServerConnectionManager;
import com.dorratra.introscope.agent.environment.EnvironmentAdministrator;
import com.dorratra.introscope.agent.event.EventAdministrator;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.service.ServiceAdministrator;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.introscope.agent.trace.TracerAdministrator;
import com.dorratra.introscope.agent.transactiontrace.ExtensionsTraceController;
import com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.adt.IAtomicNumberFactory;
import com.dorratra.util.adt.IConcurrentLinkedQueueFactory;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.task.IExecutionQueue;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.thread.IThreadFactory;

import java.security.ProtectionDomain;

public interface IAgent extends agent.main.IAgent {
	/**
	 * Each accessor in this block returns one agent subsystem, ending with the shared async
	 * execution queue and the component tracer.
	 */
	EventAdministrator IAgent_getEventAdministrator();
	TransformerAdministrator IAgent_getTransformerAdministrator();
	ExtensionsTraceController IAgent_getExtensionsTraceController();
	EnvironmentAdministrator IAgent_getEnvironmentAdministrator();
	MetricRecordingAdministrator IAgent_getMetricRecordingAdministrator();
	IExecutionQueue IAgent_getSharedAsyncQueue();
	ComponentTracer IAgent_getComponentTracer();

	/**
	 * Returns a tracer for one instrumented method, identified by an integer tracer id, the tracer
	 * class name and the target class and method names; the caller also supplies a lock object and
	 * an agent resource name.
	 */
	IMethodTracer IAgent_loadTracer(int tracerId, String tracerClassName, 
									String classToInstrument, String methodToInstrument, Object lock,
									String agentResource);
	
	/**
	 * Takes the same arguments as IAgent_loadTracer but yields the parameterized tracer type.
	 */
	IParameterizedMethodTracer IAgent_loadParameterizedTracer(int tracerId, String tracerClassName,
												String classToInstrument, String methodToInstrument, Object lock,
												String agentResource);
	
	/**
	 * Every event detail arrives as a string except component, which is an arbitrary object.
	 */
	void IAgent_noticeEvent(String resourceName, String eventTypeString, String threadName, String testName,
	                        String sourceName, Object component, String status, String parameters);
	
	/**
	 * Unlike the byte-level transform methods below, this returns nothing and takes only a tracer
	 * id and a name.
	 */
	void IAgent_transformAssembly(int tracerId, String name);
	/**
	 * The parameters follow java.lang.instrument.ClassFileTransformer.transform, with an extra
	 * isRetransform flag in front; uninstrumentedClass holds the input bytes and the return value
	 * holds class bytes.
	 */
	byte[] IAgent_transformClass(boolean isRetransform, 
	                                     ClassLoader classLoader, 
	                                     String classname,
	                                     Class redefiningClass,
	                                     ProtectionDomain domain, 
	                                     byte[] uninstrumentedClass);
	
	/**
	 * Works on one method's bytes within an already modeled class, taking a lock object as the
	 * tracer loaders do.
	 */
	byte[] IAgent_transformMethod(IModeledClass modeledClass, IModeledMethod method, byte[] methodBytes, Object lock);

	Object substituteResult(Object result, Object substituteObject, String methodName);
	
	/**
	 * Concurrent maps, linked queues and atomic numbers are all built through factories that the
	 * agent supplies.
	 */
	IConcurrentMapFactory IAgent_getConcurrentMapFactory();
	IConcurrentLinkedQueueFactory IAgent_getConcurrentLinkedQueueFactory();
	
	IAtomicNumberFactory IAgent_getAtomicNumberFactory();
	
	TracerAdministrator IAgent_getTracerAdministrator();
	
	/**
	 * The only setter for recording; no matching getter is declared here.
	 */
	void IAgent_setRecordingEnabled(boolean recording);
	
	ServiceAdministrator IAgent_getServiceAdministrator();
	DataAccumulatorFactory IAgent_getDataAccumulatorFactory();
	ExtensionAdministrator IAgent_getExtensionAdministrator();
	
	/**
	 * The hot configuration manager and the resource it is read from are exposed separately.
	 */
	ConfigurationManager IAgent_getConfigurationManager();
	IResource IAgent_getConfigurationResource();

	TransactionTraceController IAgent_getTransactionTraceController();

	Module IAgent_getModule();
	IModuleFeedbackChannel IAgent_getModuleFeedback();
	IStringLocalizer IAgent_getStringLocalizer();
	/**
	 * The agent exposes two separate heartbeats, a common one and one tied to configuration.
	 */
	IntervalHeartbeat IAgent_getCommonHeartbeat();
	IntervalHeartbeat IAgent_getConfigHeartbeat();
	// Helper method for debugging to extract metric runtime data
	ATimeslicedValue[] debug_retrieveCurrentValues(AgentMetric metric);
	/**
	 * This getter and the setter below read and write the flag that goes with
	 * debug_retrieveCurrentValues.
	 */
	boolean debug_isRetrievingValues();
	void debug_setRetrievingValues(boolean retrievingValues);

	IndexedProperties IAgent_getIndexedProperties();

	/**
	 * Takes the feedback channel as an argument, so the output need not go to the channel from
	 * IAgent_getModuleFeedback.
	 */
	void IAgent_writeDebugInfo(IModuleFeedbackChannel moduleFeedback);
	boolean IAgent_isMetricShutOff(AgentMetric metric);
	
	/**
	 * The three report methods share one shape, a message and a Throwable, and differ only in
	 * severity.
	 */
	void IAgent_safeReportError(String message, Throwable t);
	void IAgent_safeReportInfo(String message, Throwable t);
	void IAgent_safeReportWarning(String message, Throwable t);
	
	IThreadFactory IAgent_getAgentThreadFactory();
	
	/**
	 * Plain and negotiated name-change listeners are registered separately, each with its own add
	 * and remove pair.
	 */
	void IAgent_addNameChangeListener(INameChangeListener listener);
	void IAgent_removeNameChangeListener(INameChangeListener listener);
	void IAgent_addNegotiatedNameChangeListener(INameChangeListener listener);
	void IAgent_removeNegotiatedNameChangeListener(INameChangeListener listener);
	
	/**
	 * Takes the same TransactionComponentData type that IEventListener.noticeEvent receives.
	 */
	void IAgent_queueEvent(TransactionComponentData event);
	
	/**
	 * Goes with IAgent_getIsengardServerConnection below, which returns the Isengard connection
	 * manager.
	 */
	boolean IAgent_isIsengardEnabled();
	boolean IAgent_isLogFileAutoNamingEnabled();

	IsengardServerConnectionManager IAgent_getIsengardServerConnection();
	
	String IAgent_getName();
	String[] IAgent_getHostProcessAgentTriplet();
	
	void addCrossProcessDataHelper(IPlatformCrossProcessDataHelper platformCrossAppDataHelper);
	
	IBlameStackFeatureAdministrator getBlameStackFeatureAdministrator();
	
	/**
	 * Takes the general IServerConnectionManager type, not the Isengard manager type returned
	 * above.
	 */
	void setNewTransport(IServerConnectionManager newTransport);
	
	void addConfigurationListener(IConfigurationListener listener);
	
	/**
	 * Listeners added here implement IEventListener, whose single method receives
	 * TransactionComponentData.
	 */
	void addEventListener(IEventListener eventListener);

	/**
	 * Returns whether the agent has been initialized in "test" mode, which is a bit of a catchall
	 * for not polluting machines with Introscope test data.
	 */
	boolean isTestAgent();
	
	IGuaranteedCounter IAgent_getGuaranteedCounter();
	
	/**
	 * Returns a long nanosecond-scale time value read through the agent.
	 */
	long getNanoTime();
}
