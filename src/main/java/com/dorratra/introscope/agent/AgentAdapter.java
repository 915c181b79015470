/*
 * Implements IAgent by passing calls straight to a wrapped IAgent held in fDelegate and returning
 * its results unchanged. A subclass can therefore override single methods and inherit forwarding
 * for the rest. Every instance method forwards except isTestAgent, which answers by itself. The
 * static createAdapter builds the private subclass CustomLocalizerAgent, which overrides only
 * IAgent_getStringLocalizer to return its own localizer. The two trace-controller getters are
 * final, so no subclass can redirect them away from the delegate.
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
import com.dorratra.wilyassert.Assertion;

import java.security.ProtectionDomain;

/**********************************************************
 * An IAgent that forwards all calls
 * to a delegate.
 *
 **********************************************************/
public class AgentAdapter implements IAgent
{
  
  /**
   * Returns a CustomLocalizerAgent around delegate. On the result, IAgent_getName still returns
   * the delegate's name, but IAgent_getStringLocalizer returns the localizer passed here rather
   * than the delegate's.
   */
  public static final IAgent createAdapter(IAgent delegate, IStringLocalizer localizer) {
    return new CustomLocalizerAgent(delegate, localizer);
  }
  
  /**
   * Flags construction through an unconditional assertion.
   */
  public AgentAdapter(IAgent delegate)
  {
    Assertion.wilyAssert(false);
    // fDelegate is final and assigned only here, so every forwarded call for the life of this
    // adapter reaches the same agent. A null delegate is accepted at this point and fails with a
    // NullPointerException only at the first forwarded call.
    fDelegate = delegate;
  }
  
  /**
   * Forwarding methods such as this add no logic of their own. Arguments pass through in the same
   * order, and results, including null, come back unchanged, so exceptions and threading behaviour
   * are the delegate's.
   */
  public void IAgent_setRecordingEnabled( boolean isEnabled )
  {
    fDelegate.IAgent_setRecordingEnabled( isEnabled );
  }
  
  public DataAccumulatorFactory IAgent_getDataAccumulatorFactory()
  {
    return fDelegate.IAgent_getDataAccumulatorFactory();
  }

  public IConcurrentMapFactory IAgent_getConcurrentMapFactory()
  {
    return fDelegate.IAgent_getConcurrentMapFactory();
  }

  public IConcurrentLinkedQueueFactory IAgent_getConcurrentLinkedQueueFactory()
  {
    return fDelegate.IAgent_getConcurrentLinkedQueueFactory();
  }

  public ServiceAdministrator IAgent_getServiceAdministrator()
  {
    return fDelegate.IAgent_getServiceAdministrator();
  }
  
  public ExtensionAdministrator IAgent_getExtensionAdministrator()
  {
    return fDelegate.IAgent_getExtensionAdministrator();
  }
  
  public TracerAdministrator IAgent_getTracerAdministrator()
  {
    return fDelegate.IAgent_getTracerAdministrator();
  }
  
  public EventAdministrator IAgent_getEventAdministrator()
  {
    return fDelegate.IAgent_getEventAdministrator();
  }
  
  public TransformerAdministrator IAgent_getTransformerAdministrator()
  {
    return fDelegate.IAgent_getTransformerAdministrator();
  }
  
  public EnvironmentAdministrator IAgent_getEnvironmentAdministrator()
  {
    return fDelegate.IAgent_getEnvironmentAdministrator();
  }
  
  public ConfigurationManager IAgent_getConfigurationManager()
  {
    return fDelegate.IAgent_getConfigurationManager();
  }
  
  public IResource IAgent_getConfigurationResource()
  {
    return fDelegate.IAgent_getConfigurationResource();
  }
  
  /**
   * Final, so CustomLocalizerAgent or any other subclass cannot substitute a different transaction
   * trace controller; it always comes from the delegate.
   */
  @Override
  public final TransactionTraceController IAgent_getTransactionTraceController()
  {
    return fDelegate.IAgent_getTransactionTraceController();
  }
  
  /**
   * Final for the same reason as the transaction trace controller getter: the extensions
   * controller always comes from the delegate.
   */
  @Override
  public final ExtensionsTraceController IAgent_getExtensionsTraceController() {
    return fDelegate.IAgent_getExtensionsTraceController();
  }
  
  public Module IAgent_getModule()
  {
    return fDelegate.IAgent_getModule();
  }
  
  public IModuleFeedbackChannel IAgent_getModuleFeedback()
  {
    return fDelegate.IAgent_getModuleFeedback();
  }
  
  /**
   * CustomLocalizerAgent overrides this method, so on an adapter built by createAdapter this
   * forwarding version is never reached.
   */
  public IStringLocalizer IAgent_getStringLocalizer()
  {
    return fDelegate.IAgent_getStringLocalizer();
  }

  public IndexedProperties IAgent_getIndexedProperties()
  {
    return fDelegate.IAgent_getIndexedProperties();
  }
  
  public IntervalHeartbeat IAgent_getCommonHeartbeat()
  {
    return fDelegate.IAgent_getCommonHeartbeat();
  }
  
  public IntervalHeartbeat IAgent_getConfigHeartbeat()
  {
    return fDelegate.IAgent_getConfigHeartbeat();
  }
  
  public IExecutionQueue IAgent_getSharedAsyncQueue() {
    return fDelegate.IAgent_getSharedAsyncQueue();
  }
  
  @Override
  public ComponentTracer IAgent_getComponentTracer() {
    return fDelegate.IAgent_getComponentTracer();
  }

  public MetricRecordingAdministrator IAgent_getMetricRecordingAdministrator()
  {
    return fDelegate.IAgent_getMetricRecordingAdministrator();
  }

  /**
   * All six probe arguments reach the delegate as given; the tracer returned is the delegate's own
   * object, not a wrapper.
   */
  public IMethodTracer IAgent_loadTracer( int probeHashCode,String probeClassName,String probeMethodName, String probeMethodDescriptor,
      Object tracedObject,String tracerEncoding)
  {
    return fDelegate.IAgent_loadTracer( probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, tracedObject, tracerEncoding);
  }
  
  public IParameterizedMethodTracer IAgent_loadParameterizedTracer(int probeHashCode, String probeClassName, String probeMethodName, String probeMethodDescriptor,
      Object tracedObject,String tracerEncoding)
  {
    return fDelegate.IAgent_loadParameterizedTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, tracedObject, tracerEncoding);
  }

  /**
   * All eight arguments pass through positionally. Reordering parameters in either signature would
   * silently swap the event data the delegate sees.
   */
  public void IAgent_noticeEvent( String probeClassName, String probeMethodName,String probeMethodDescriptor,
      String eventNoticingClass,String eventType,Object eventSpecificReference,String eventSpecificData,String eventSpecificData2)
  {
    fDelegate.IAgent_noticeEvent( probeClassName, probeMethodName, probeMethodDescriptor, eventNoticingClass, eventType,
                                     eventSpecificReference, eventSpecificData, eventSpecificData2);
  }
  
  public void IAgent_transformAssembly( int assemblyID, String assemblyPath)
  {
    fDelegate.IAgent_transformAssembly( assemblyID, assemblyPath);
  }
  
  /**
   * Returns whatever byte array the delegate returns for the class. The adapter neither reads nor
   * copies classBytes.
   */
  public byte[] IAgent_transformClass( boolean classLoaderIsAvailable,ClassLoader loader,String className,Class classBeingRedefined, ProtectionDomain protectionDomain,byte[] classBytes)
  {
    return fDelegate.IAgent_transformClass( classLoaderIsAvailable, loader, className, classBeingRedefined, protectionDomain, classBytes);
  }
  
  public byte[] IAgent_transformMethod( IModeledClass modeledClass,IModeledMethod modeledMethod,byte[] methodBytes,Object contextCallback)
  {
    return fDelegate.IAgent_transformMethod( modeledClass, modeledMethod, methodBytes, contextCallback);
  }
  
  public boolean IAgent_isMetricShutOff(AgentMetric metric)
  {
    return fDelegate.IAgent_isMetricShutOff( metric );
  }
  
  public void IAgent_writeDebugInfo( IModuleFeedbackChannel channel )
  {
    fDelegate.IAgent_writeDebugInfo( channel );
  }
  
  /**
   * The adapter adds no try/catch of its own, unlike AgentErrorReporter, so any throwable that
   * escapes the delegate's reporting method reaches the caller. The same holds for the info and
   * warning variants below.
   */
  public void IAgent_safeReportError( String message, Throwable throwable )
  {
    fDelegate.IAgent_safeReportError( message, throwable );
  }
  public void IAgent_safeReportInfo( String message, Throwable throwable )
  {
    fDelegate.IAgent_safeReportInfo( message, throwable );
  }
  public void IAgent_safeReportWarning( String message, Throwable throwable )
  {
    fDelegate.IAgent_safeReportWarning( message, throwable );
  }

  /**
   * No listener state is kept here; the listener is handed to the delegate, and removal likewise
   * goes to the delegate.
   */
  public void IAgent_addNameChangeListener(INameChangeListener l) {
  	fDelegate.IAgent_addNameChangeListener(l);
  }
  public void IAgent_removeNameChangeListener(INameChangeListener l) {
  	fDelegate.IAgent_removeNameChangeListener(l);
  }
  
  /**
   * Queued data goes to the delegate's queue; nothing is buffered in the adapter.
   */
  @Override
  public void IAgent_queueEvent(TransactionComponentData data) {
    fDelegate.IAgent_queueEvent(data);
  }
  
  @Override
  public Object substituteResult(Object sampleTracedObject, Object origResult, String substituterName)
  {
    return fDelegate.substituteResult(sampleTracedObject, origResult, substituterName);
  }
  
  @Override
  public boolean IAgent_isLogFileAutoNamingEnabled() {
    return fDelegate.IAgent_isLogFileAutoNamingEnabled();
  }
  
  @Override
  public boolean IAgent_isIsengardEnabled() {
    return fDelegate.IAgent_isIsengardEnabled();
  }

  @Override
  public String IAgent_getName() {
    return fDelegate.IAgent_getName();
  }
  
  @Override
  public String[] IAgent_getHostProcessAgentTriplet() {
    return fDelegate.IAgent_getHostProcessAgentTriplet();
  }

  @Override
  public IsengardServerConnectionManager IAgent_getIsengardServerConnection() {
    return fDelegate.IAgent_getIsengardServerConnection();
  }

  @Override
  public ATimeslicedValue[] debug_retrieveCurrentValues(AgentMetric attribute) {
    return fDelegate.debug_retrieveCurrentValues(attribute);
  }

  @Override
  public boolean debug_isRetrievingValues() {
    return fDelegate.debug_isRetrievingValues();
  }

  @Override
  public void debug_setRetrievingValues(boolean flip) {
    fDelegate.debug_setRetrievingValues(flip);
  }

  /**
   * Reuses all of AgentAdapter's forwarding and replaces only the localizer answer. Being private
   * and static, it is reachable only through createAdapter.
   */
  private static final class CustomLocalizerAgent extends AgentAdapter
  {
    private final IStringLocalizer fLocalizer;
    
    /**
     * Java requires super(delegate) to come first, so fDelegate is set before fLocalizer.
     * fLocalizer is final and stored as given, even when null, and IAgent_getStringLocalizer then
     * returns that null.
     */
    public CustomLocalizerAgent(IAgent delegate, IStringLocalizer localizer)
    {
      super(delegate);
      Assertion.wilyAssert(false);
      fLocalizer = localizer;
    }
    
    /**
     * Answers from the stored field without consulting the delegate; this is the only behaviour
     * this subclass changes.
     */
    public IStringLocalizer IAgent_getStringLocalizer()
    {
      return fLocalizer;
    }

  }
  
  /**
   * The single wrapped agent that receives every forwarded call. Java allows it to be declared
   * below the methods and nested class that use it.
   */
  private final IAgent fDelegate;

  @Override
  public void addCrossProcessDataHelper(
      IPlatformCrossProcessDataHelper crossProcessDataHelper)
  {
    fDelegate.addCrossProcessDataHelper(crossProcessDataHelper);
  }

  public IBlameStackFeatureAdministrator getBlameStackFeatureAdministrator() {
    return fDelegate.getBlameStackFeatureAdministrator();
  }

  /**
   * Returns the delegate's reading, so times taken through the adapter and through the delegate
   * come from the same source.
   */
  public long getNanoTime() {
    return fDelegate.getNanoTime();
  }
  
  /**
   * Acts on the delegate itself, so the new transport applies to every holder of that delegate,
   * not only to callers of this adapter.
   */
  @Override
  public void setNewTransport(IServerConnectionManager serverConnectionManager) {
    fDelegate.setNewTransport(serverConnectionManager);
  }

  public void IAgent_addNegotiatedNameChangeListener(INameChangeListener l) {
    fDelegate.IAgent_addNegotiatedNameChangeListener(l);
  }

  public void IAgent_removeNegotiatedNameChangeListener(INameChangeListener l) {
    fDelegate.IAgent_removeNegotiatedNameChangeListener(l);
  }

  @Override
  public void addEventListener(IEventListener eventListener) {
    fDelegate.addEventListener(eventListener);
  }

  public void addConfigurationListener(IConfigurationListener l) {
    fDelegate.addConfigurationListener(l);
  }

  /**
   * Answered here rather than forwarded: an adapter reports false even when its delegate would
   * report true.
   */
  @Override
  public boolean isTestAgent() {
    return false;
  }

  /**
   * The factory getters in this group return the delegate's instances, so objects created through
   * them are the same kind the delegate creates.
   */
  public IGuaranteedCounter IAgent_getGuaranteedCounter() {
    return fDelegate.IAgent_getGuaranteedCounter();
  }

  public IThreadFactory IAgent_getAgentThreadFactory() {
    return fDelegate.IAgent_getAgentThreadFactory();
  }

  public IAtomicNumberFactory IAgent_getAtomicNumberFactory() {
    return fDelegate.IAgent_getAtomicNumberFactory();
  }

}
