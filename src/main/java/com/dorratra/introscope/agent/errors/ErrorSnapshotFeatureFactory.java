package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.CommonFeatureHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;

public class ErrorSnapshotFeatureFactory implements IBlameStackFeatureFactory {

  private Throttle throttle;
  private int fThrottleCount;
  private IAgent fAgent;
  
  /** The agent; null until a factory has been created or an agent has been set */
  private static volatile IAgent sAgent = null; 

  /**
   * isAgentInOldConfig is used to decide if Introscope is configured according to new agent cluster 
   * or old agent configuration mode.
   */
  private static volatile boolean sIsAgentInOldConfig;

  private ComponentTracer componentTracer;
  private IConfigurationListener fListener;
  /**
   * Each thread keeps the feature made most recently for its stack, so static calls reach it
   * without a reference.
   */
  private static ThreadLocal thread2feature = new ThreadLocal ();
  
  /**
   * Create an error snapshot feature factory.
   * @param agent
   */
  public ErrorSnapshotFeatureFactory (final IAgent agent) {
    fAgent = agent;
    // fThrottleCount starts at 0 and the count is always positive, so the first call always builds
    // a throttle.
    updateThrottleCount (agent.IAgent_getIndexedProperties());
    componentTracer = agent.IAgent_getComponentTracer();
    
    fListener = new IConfigurationListener () {
      public void onChange(IndexedProperties newProps) {
        updateThrottleCount (newProps);
      }
    };
    
    fAgent.IAgent_getModuleFeedback().trace("the property this.componentTracer.isAgentOldMode() will be set here: " + componentTracer.isAgentOldMode());
    sIsAgentInOldConfig = componentTracer.isAgentOldMode();
    sAgent = fAgent;
    agent.addConfigurationListener (fListener);
  }

  public void updateThrottleCount (final IndexedProperties indexedProps) {
    final int throttleCount = indexedProps.safeGetPositiveIntProperty (
        ErrorReportingService.ThrottleKey,
        ErrorReportingService.DefaultThrottle,
        fAgent.IAgent_getModuleFeedback (),
        fAgent.IAgent_getStringLocalizer ());
    if (throttleCount != fThrottleCount) {
      // A new Throttle replaces the old one rather than adjusting it; features made earlier keep
      // the old instance.
      throttle = new Throttle (fAgent.IAgent_getCommonHeartbeat (),
          fAgent.IAgent_getModuleFeedback (), throttleCount);
      fAgent.IAgent_getModuleFeedback ().info (
        "Configured error reporting throttle at " + throttle);
      fThrottleCount = throttleCount;
    }
  }
  
  public IBlameStackFeature newFeature (BlameStackFeatureBlameStack stack) {
    final ErrorSnapshotFeature feature = 
      new ErrorSnapshotFeature (throttle, stack, componentTracer);
    thread2feature.set(feature);
    return feature;
  }
  
  /**
   * Flag an error in the managed application.
   * @param errorMessage
   * @return true if this was a new error for this transaction; false otherwise.
   */
  public static boolean flagErrorInManagedApplication (final String errorMessage) {
    //if agent has not been created return false
    if(sAgent == null){
      // Before any agent is known, every error is reported as not new and ignore patterns are not
      // checked.
      return false;
    }
    if(sIsAgentInOldConfig){
      //if agent is in old config return as used to earlier
      if(Log.out.isDebugEnabled()){
        Log.out.debug("flagErrorInManagedApplication: "+errorMessage);
      }  
      // Ignore globs are checked only in old mode; in new mode the ErrorFeature alone decides.
      if (ErrorReportingService.shouldIgnore (errorMessage)) {
        return false;
      }
      
      return getFeatureForCurrentThread().flagErrorInManagedApplication(errorMessage);
    }
    else{
      //agent is in new config hence call feature handler.
      final ILegacyErrorFeature errorFeature = (ILegacyErrorFeature) 
      	CommonFeatureHelper.getFeature("ErrorFeature");
      return errorFeature.flagErrorInManagedApplication(errorMessage);
    }
  }

  public static IErrorSnapshotFeature getFeatureForCurrentThread () {
    IErrorSnapshotFeature feature = (IErrorSnapshotFeature) thread2feature.get();
    // With no feature on this thread, the null feature reports every error as not new.
    if (feature == null) {
      feature = NullErrorSnapshotFeature.INSTANCE;
    }

    return feature;
  }

  public static void forgetFeatureForCurrentThread () {
    thread2feature.set (null);
  }
  
  /**
   * Sets the agent and takes sIsAgentInOldConfig from its component tracer.
   */
  public static void setAgent(IAgent testAgent) {
    sAgent = testAgent;
    // Old mode is read from the given agent so tests follow the same path as a created factory.
    sIsAgentInOldConfig = sAgent.IAgent_getComponentTracer().isAgentOldMode();
  }

 
}
